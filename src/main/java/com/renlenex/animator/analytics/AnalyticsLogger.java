/*
 * Sends each user-interface event to up to three analytics back ends: a Google Analytics Tracker,
 * a Facebook AppEventsLogger, and the PAanalytics singleton, which receives objects built by
 * EventFactory. The class is stateless apart from the two shared logger fields, which are built
 * when the class is first used, so the application context must already be available at that
 * point. Most methods follow the same pattern: they build a GA event whose category usually
 * matches the Facebook event name, copy the arguments into a Bundle under snake_case keys, and
 * pass the same arguments to an EventFactory constructor. The order of the sends differs between
 * methods, and no method reads anything back from any sink.
 */
package com.renlenex.animator.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.animator.AnimatorApplication;

/**
 * Every member is static, so callers never create an instance. The first call to any method
 * triggers the static field initializers below, and every later call reuses them.
 */
public class AnalyticsLogger {
    /**
     * Resolved once during class initialization by casting the global context to
     * AnimatorApplication. If getAppContext returns another Context type, the cast throws and
     * class initialization fails, so every later call into this class fails as well.
     */
    private static Tracker tracker = ((AnimatorApplication)AnimatorApplication.getAppContext()).getTracker();
    /**
     * A Facebook logger bound to the same application context. It is created alongside the
     * tracker, so both sinks live as long as the loaded class does.
     */
    private static AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(AnimatorApplication.getAppContext());

    /**
     * The install, update and open events go only to Google Analytics and Facebook and carry no
     * payload. PAanalytics never sees them.
     */
    public static void logAppInstall() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app_install")
                        .build()
        );

        appEventsLogger.logEvent("app_install");
    }

    /**
     * Same two-sink, parameterless shape as the install event. Only the category and the event
     * name string differ.
     */
    public static void logAppUpdate() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app_update")
                        .build()
        );

        appEventsLogger.logEvent("app_update");
    }

    /**
     * Nothing here prevents repeats, so calling this twice in one session records two app-open
     * events in both sinks.
     */
    public static void logAppOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app_open")
                        .build()
        );

        appEventsLogger.logEvent("app_open");
    }

    /**
     * The first of the events that also reach PAanalytics. With no arguments, both the
     * EventFactory object and the GA hit carry only which event happened.
     */
    public static void logMainFabOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("main_fab_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainFabOpen());

        appEventsLogger.logEvent("main_fab_open");
    }

    /**
     * The method string becomes both the GA action and the Facebook "method" parameter. For
     * example, passing "back" yields category main_fab_close, action back, and a Bundle of
     * {method=back}.
     */
    public static void logMainFabClose(String method) {
        // The Bundle is created first but filled only after the GA and PAanalytics sends. The
        // Facebook call at the end is its only reader.
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("main_fab_close")
                        .setAction(method)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainFabClose(method));

        params.putString("method", method);

        appEventsLogger.logEvent("main_fab_close", params);
    }

    /**
     * Same shape as logMainFabClose, but the value is stored under the key "source". Nothing here
     * checks source before passing it to the three sinks.
     */
    public static void logMainFabSelect(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("main_fab_select")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainFabSelect(source));

        params.putString("source", source);

        appEventsLogger.logEvent("main_fab_select", params);
    }

    /**
     * location becomes the GA action and source the GA label, giving a two-level breakdown. For
     * example, ("grid", "recent") sends action grid with label recent; both values also go to
     * Facebook under their own names.
     */
    public static void logMainProjectClick(String location, String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("main_project_click")
                        .setAction(location)
                        .setLabel(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainProjectClick(location, source));

        params.putString("location", location);
        params.putSerializable("source", source);

        appEventsLogger.logEvent("main_project_click", params);
    }

    /**
     * A parameterless paper-chooser open event, sent to GA, then PAanalytics, then Facebook.
     */
    public static void logChooserPaperOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_paper_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserPaperOpen());

        appEventsLogger.logEvent("chooser_paper_open");
    }

    /**
     * The matching close event for the paper chooser, sent to all three sinks in the same order.
     */
    public static void logChooserPaperClose() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_paper_close")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserPaperClose());

        appEventsLogger.logEvent("chooser_paper_close");
    }

    /**
     * Records the paper chooser's result. paper becomes the GA action, aspectRatio the GA label,
     * and color is sent in GA custom dimension 4 instead of a standard event field.
     */
    public static void logChooserPaperDone(String paper, String color, String aspectRatio) {
        Bundle params = new Bundle();

        // Because paper is passed to String.valueOf as an Object, a null paper becomes the literal
        // text "null" in GA, while the Bundle below stores the null itself.
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_paper_done")
                        .setAction(String.valueOf(paper))
                        .setLabel(aspectRatio)
                        .setCustomDimension(4, color)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserPaperDone(paper, color, aspectRatio));

        params.putString("paper", paper);
        params.putString("color", color);
        params.putString("aspect_ratio", aspectRatio);

        appEventsLogger.logEvent("chooser_paper_done", params);
    }

    /**
     * Variant for papers without a colour. It uses the same GA category and Facebook event name as
     * logChooserPaperDone, so both land in one event stream, but it omits dimension 4 and the
     * "color" key and uses the two-argument ChooserPaperDone constructor.
     */
    public static void logChooserPaperDoneNoColor(String paper, String aspectRatio) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_paper_done")
                        .setAction(String.valueOf(paper))
                        .setLabel(aspectRatio)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserPaperDone(paper, aspectRatio));

        params.putString("paper", paper);
        params.putString("aspect_ratio", aspectRatio);

        appEventsLogger.logEvent("chooser_paper_done", params);
    }

    /**
     * A parameterless gallery-chooser open event, sent to all three sinks.
     */
    public static void logChooserGalleryOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_gallery_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserGalleryOpen());

        appEventsLogger.logEvent("chooser_gallery_open");
    }

    /**
     * The matching gallery-chooser close event, with no details attached.
     */
    public static void logChooserGalleryClose() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_gallery_close")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserGalleryClose());

        appEventsLogger.logEvent("chooser_gallery_close");
    }

    /**
     * aspectRatio is the only detail. Unlike the paper path, where it is the GA label, here it is
     * the GA action; it is also the Facebook "aspect_ratio" parameter.
     */
    public static void logChooserGalleryDone(String aspectRatio) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("chooser_gallery_done")
                        .setAction(aspectRatio)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ChooserGalleryDone(aspectRatio));

        params.putString("aspect_ratio", aspectRatio);

        appEventsLogger.logEvent("chooser_gallery_done", params);
    }

    /**
     * The sinks receive different subsets of the arguments. GA gets only source as its action.
     * Facebook gets source, orientation, sourceType and framesNumber but not creationId.
     * PAanalytics receives all five arguments.
     */
    public static void logCreateProject(String creationId, String source, String orientation, String sourceType, int framesNumber) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("create_project")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.CreateProject(creationId, source, orientation, sourceType, framesNumber));

        params.putString("source", source);
        params.putString("orientation", orientation);
        params.putString("source_type", sourceType);
        // framesNumber is stored as an int, so Facebook receives it as a number rather than text.
        // For example, 12 frames is sent as the integer 12.
        params.putInt("frames_number", framesNumber);

        appEventsLogger.logEvent("create_project", params);
    }

    /**
     * source is both the GA action and the Facebook "source" parameter for each editor opening.
     */
    public static void logEditorOpen(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_open")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorOpen(source));

        params.putString("source", source);

        appEventsLogger.logEvent("editor_open", params);
    }

    /**
     * A parameterless editor-done event, sent to GA, then PAanalytics, then Facebook.
     */
    public static void logEditorDone() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_done")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorDone());

        appEventsLogger.logEvent("editor_done");
    }

    /**
     * GA receives only source. Facebook receives the full context, with previousScence under
     * "location", previousGate under "base_id" and selectionUsed under "onboarding". PAanalytics
     * receives all six arguments unchanged.
     */
    public static void logEditProject(String projectId, String source, String previousScence, String previousGate, boolean temporary, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("edit_project")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.EditProject(projectId, source, previousScence, previousGate, temporary, selectionUsed));

        params.putString("id", projectId);
        params.putString("source", source);
        params.putString("location", previousScence);
        params.putString("base_id", previousGate);
        // Booleans are converted to text with String.valueOf, so temporary=true arrives at
        // Facebook as the string "true", not as a numeric flag.
        params.putString("temporary", String.valueOf(temporary));
        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("edit_project", params);
    }

    /**
     * Here PAanalytics is called before the GA hit. closeMethod becomes the GA action and the
     * Facebook "action" key; edited goes only to the Facebook "id" key and PAanalytics.
     */
    public static void logEditorClosed(String edited, String closeMethod) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorClosed(edited, closeMethod));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_closed")
                        .setAction(closeMethod)
                        .build()
        );

        params.putString("id", edited);
        params.putString("action", closeMethod);

        appEventsLogger.logEvent("editor_closed", params);
    }

    /**
     * projectId is left out of the GA hit. edited serves as the GA action and as the Facebook
     * "source" parameter.
     */
    public static void logEditorSettingsOpen(String projectId, String edited) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorSettingsOpen(projectId, edited));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_settings_open")
                        .setAction(edited)
                        .build()
        );

        params.putString("id", projectId);
        params.putString("source", edited);

        appEventsLogger.logEvent("editor_settings_open", params);
    }

    /**
     * source is the GA action; projectId is kept only in the Facebook "id" key and the PAanalytics
     * event.
     */
    public static void logEditorPreview(String projectId, String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorPreview(projectId, source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_preview")
                        .setAction(source)
                        .build()
        );

        params.putString("id", projectId);
        params.putString("source", source);

        appEventsLogger.logEvent("editor_preview", params);
    }

    /**
     * action is the GA action and the Facebook "type" parameter. projectId goes only to Facebook
     * and PAanalytics.
     */
    public static void logEditorFrameAction(String projectId, String action) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorFrameAction(projectId, action));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("context_menu_open")
                        .setAction(action)
                        .build()
        );

        params.putString("id", projectId);
        params.putString("type", action);

        appEventsLogger.logEvent("editor_frame_action", params);
    }

    /**
     * source is the GA action and the Facebook "source" parameter. The project id is kept in the
     * Facebook "id" key.
     */
    public static void logEditorAddFrame(String projectId, String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("add_frame_press")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorAddFrame(projectId, source));

        params.putString("id", projectId);
        params.putString("source", source);

        appEventsLogger.logEvent("editor_add_frame", params);
    }

    /**
     * With no other detail to send, the project id itself is used as the GA action, and also as
     * the Facebook "id".
     */
    public static void logEditorSelectionOpen(String projectId) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorSelectionOpen(projectId));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("editor_selection_open")
                        .setAction(projectId)
                        .build()
        );

        params.putString("id", projectId);

        appEventsLogger.logEvent("editor_selection_open", params);
    }

    /**
     * source is the GA action and is stored under the Facebook key "type". PAanalytics receives
     * both arguments in the same order.
     */
    public static void logEditorHistoryStepped(String projectId, String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.EditorHistoryStepped(projectId, source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("history_stepped")
                        .setAction(source)
                        .build()
        );

        params.putString("id", projectId);
        params.putString("type", source);

        appEventsLogger.logEvent("editor_history_stepped", params);
    }

    /**
     * A parameterless selection-open event, sent to all three sinks.
     */
    public static void logSelectionOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionOpen());

        appEventsLogger.logEvent("selection_open");
    }

    /**
     * The matching selection-close event, with no payload.
     */
    public static void logSelectionClose() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_close")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionClose());

        appEventsLogger.logEvent("selection_close");
    }

    /**
     * A parameterless selection-done event, completing the open/close/done set.
     */
    public static void logSelectionDone() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_done")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionDone());

        appEventsLogger.logEvent("selection_done");
    }

    /**
     * A parameterless layers-open event, sent to GA, PAanalytics and Facebook.
     */
    public static void logLayersOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("layers_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.LayersOpen());

        appEventsLogger.logEvent("layers_open");
    }

    /**
     * The source argument becomes the GA action but is stored under the key "method" in the
     * Facebook Bundle.
     */
    public static void logLayersClose(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("layers_close")
                        .setAction(source)
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.LayersClose(source));

        params.putString("method", source);

        appEventsLogger.logEvent("layers_close", params);
    }

    /**
     * action is the GA action and the Facebook "type" parameter. The layer id reaches only
     * Facebook and PAanalytics. PAanalytics is called first here.
     */
    public static void logLayerAdded(String id, String action){
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.LayerAdded(id,action));
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("layer_added")
                .setAction(action)
                .build());

        params.putString("id",id);
        params.putString("type",action);

        appEventsLogger.logEvent("layer_added", params);
    }

    /**
     * The third argument, type, never reaches GA. It goes only to PAanalytics and to the Facebook
     * "option" key, while action fills both the GA action and the Facebook "type" key.
     */
    public static void logLayerOptionChanged(String id, String action, String type){
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.LayerOptionChanged(id, action, type));
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("layer_option_changed")
                .setAction(action)
                .build());

        params.putString("id", id);
        params.putString("type", action);
        params.putString("option", type);

        appEventsLogger.logEvent("layer_option_changed", params);
    }

    /**
     * action becomes the GA action and is stored under the Facebook key "source", next to the
     * layer id.
     */
    public static void logLayerEditClicked(String id, String action){
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.LayerEditClicked(id, action));
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("layer_edit_clicked")
                .setAction(action)
                .build());

        params.putString("id", id);
        params.putString("source", action);

        appEventsLogger.logEvent("layer_edit_clicked", params);
    }

    /**
     * The layer id is the only detail, so it serves as both the GA action and the Facebook "id".
     */
    public static void logLayerRearrange(String id){
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.LayerRearrange(id));
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("layer_rearrange")
                .setAction(id)
                .build());

        params.putString("id", id);

        appEventsLogger.logEvent("layer_rearrange", params);
    }

    /**
     * ratio reaches GA as text, for example 0.5f becomes action "0.5". Facebook receives it as a
     * float via putFloat, and PAanalytics gets the raw value.
     */
    public static void logLayerLayoutChanged(String id, float ratio){
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.LayerLayoutChanged(id, ratio));
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("layer_layout_changed")
                .setAction(String.valueOf(ratio))
                .build());

        params.putString("id", id);
        params.putFloat("ratio", ratio);

        appEventsLogger.logEvent("layer_layout_changed", params);
    }

    /**
     * A parameterless preview-open event, sent to all three sinks.
     */
    public static void logPreviewOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("preview_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.PreviewOpen());

        appEventsLogger.logEvent("preview_open");
    }

    /**
     * The matching preview-close event.
     */
    public static void logPreviewClose() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("preview_close")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.PreviewClose());

        appEventsLogger.logEvent("preview_close");
    }

    /**
     * didProceed becomes the GA action "true" or "false", and the same text under the Facebook key
     * "with_popup".
     */
    public static void logPreviewDone(boolean didProceed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("preview_done")
                        .setAction(String.valueOf(didProceed))
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.PreviewDone(didProceed));

        params.putString("with_popup", String.valueOf(didProceed));

        appEventsLogger.logEvent("preview_done", params);
    }

    /**
     * The GA hit uses the fixed action gif, which separates it from logSaveVideoProject below,
     * since both share the save_project category. time and speed go to custom dimensions 1 and 2
     * as text.
     */
    public static void logSaveProject(String source, int framesNumber, int time, int layersNumber, float speed) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.SaveProject(source, framesNumber, time, layersNumber, speed));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("save_project")
                        .setAction("gif")
                        .setCustomDimension(1, String.valueOf(time))
                        .setCustomDimension(2, String.valueOf(speed))
                        .build()
        );

        params.putString("id", source);
        params.putInt("layers_number", framesNumber);
        params.putInt("frames_number", time);
        params.putInt("max_start_position", layersNumber);
        params.putFloat("speed", speed);

        appEventsLogger.logEvent("save_project", params);
    }

    /**
     * selectionUsed reaches Facebook as the "onboarding" text flag and PAanalytics as a raw
     * boolean. The GA hit carries no detail.
     */
    public static void logShareOpen(boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("share_open")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareOpen(selectionUsed));

        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("share_open", params);
    }

    /**
     * A parameterless share-close event, sent to all three sinks.
     */
    public static void logShareClose() {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("share_close")
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareClose());

        appEventsLogger.logEvent("share_close");
    }

    /**
     * didProceed becomes the GA action and the Facebook "did_share" text. For example, false is
     * sent as "false" to both.
     */
    public static void logShareDone(boolean didProceed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("share_done")
                        .setAction(String.valueOf(didProceed))
                        .build()
        );
        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareDone(didProceed));

        params.putString("did_share", String.valueOf(didProceed));

        appEventsLogger.logEvent("share_done", params);
    }

    /**
     * source is the GA action and is stored under the Facebook key "id". The Bundle is filled
     * after both other sends.
     */
    public static void logNewProjectClicked(String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.NewProjectClicked(source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("new_project_clicked")
                        .setAction(source)
                        .build()
        );

        params.putString("id", source);
        appEventsLogger.logEvent("new_project_clicked", params);
    }

    /**
     * rank becomes the GA event value, widened from int to the long that setValue takes. id is the
     * GA action and the Facebook "bundle_id". Facebook keeps rank as an int.
     */
    public static void logCrossPromotionClicked(String id, int rank) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.CrossPromotionClicked(id, rank));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cross_promotion_clicked")
                        .setAction(id)
                        .setValue(rank)
                        .build()
        );

        params.putString("bundle_id", id);
        params.putInt("rank", rank);

        appEventsLogger.logEvent("cross_promotion_clicked", params);
    }

    /**
     * GA uses id as the action and type as the label. PAanalytics receives all five arguments in
     * their declared order, and Facebook gets them under its own keys, including "photo_url".
     */
    public static void logShareClicked(String source, String id, String sticker, float time, String type) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareClicked(source, id, sticker, time, type));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("share_clicked")
                        .setAction(id)
                        .setLabel(type)
                        .build()
        );

        params.putString("id", source);
        params.putString("source", id);
        params.putString("type", sticker);
        params.putFloat("size", time);
        params.putString("photo_url", type);

        appEventsLogger.logEvent("share_clicked", params);
    }

    /**
     * Variant without a photo. It passes null as the fifth EventFactory argument, sets no GA label
     * and adds no "photo_url" key, but keeps the share_clicked names so both variants share one
     * stream.
     */
    public static void logShareClickedNoPhoto(String source, String id, String sticker, float time) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareClicked(source, id, sticker, time, null));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("share_clicked")
                        .setAction(id)
                        .build()
        );

        params.putString("id", source);
        params.putString("source", id);
        params.putString("type", sticker);
        params.putFloat("size", time);

        appEventsLogger.logEvent("share_clicked", params);
    }

    /**
     * Video saves go only to GA. They use the save_project category with the fixed action video,
     * and carry framesNumber, speed and source in custom dimensions 1, 2 and 3 as text.
     */
    public static void logSaveVideoProject(String source, int framesNumber, float speed) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("save_project")
                .setAction("video")
                .setCustomDimension(1, String.valueOf(framesNumber))
                .setCustomDimension(2, String.valueOf(speed))
                .setCustomDimension(3, source).build()
        );
    }

    /**
     * source is the GA action and the Facebook "source" parameter. PAanalytics is called first.
     */
    public static void logSelectionMade(String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionMade(source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_made")
                        .setAction(source)
                        .build()
        );

        params.putString("source", source);

        appEventsLogger.logEvent("selection_made", params);
    }

    /**
     * Same shape as logSelectionMade, but under the selection_erased names.
     */
    public static void logSelectionErased(String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionErased(source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_erased")
                        .setAction(source)
                        .build()
        );

        params.putString("source", source);

        appEventsLogger.logEvent("selection_erased", params);
    }

    /**
     * The value is stored under the Facebook key "action" rather than "source", while GA still
     * uses it as the event action.
     */
    public static void logSelectionOperation(String source) {
        Bundle params = new Bundle();

        PAanalytics.INSTANCE.logEvent(new EventFactory.SelectionOperation(source));
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("selection_operation")
                        .setAction(source)
                        .build()
        );

        params.putString("action", source);

        appEventsLogger.logEvent("selection_operation", params);
    }

    /**
     * The screen name is stored on the shared tracker. GA applies it to this screen-view hit and
     * to later hits from the same tracker until another call changes it, so events logged
     * afterwards are tied to this screen.
     */
    public static void logScreenView(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A parameterless emoji-camera open event, sent to all three sinks.
     */
    public static void logEmojiCameraOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_camera_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiCameraOpen());

        appEventsLogger.logEvent("emoji_camera_open");
    }

    /**
     * The matching emoji-camera close event.
     */
    public static void logEmojiCameraClose() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_camera_close")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiCameraClose());

        appEventsLogger.logEvent("emoji_camera_close");
    }

    /**
     * duration becomes the GA event value and the Facebook int "duration". camera becomes the GA
     * action and the Facebook "camera" parameter.
     */
    public static void logEmojiCameraDone(String camera, int duration) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_camera_done")
                .setAction(camera)
                .setValue(duration)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiCameraDone(camera, duration));

        params.putString("camera", camera);
        params.putInt("duration", duration);

        appEventsLogger.logEvent("emoji_camera_done", params);
    }

    /**
     * A parameterless emoji-preview close event.
     */
    public static void logEmojiPreviewClose() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_preview_close")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiPreviewClose());

        appEventsLogger.logEvent("emoji_preview_close");
    }


    /**
     * The emoji-preview reset event, with the same parameterless three-sink shape.
     */
    public static void logEmojiPreviewReset() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_preview_reset")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiPreviewReset());

        appEventsLogger.logEvent("emoji_preview_reset");
    }

    /**
     * The emoji-preview done event, completing the close/reset/done set.
     */
    public static void logEmojiPreviewDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_preview_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiPreviewDone());

        appEventsLogger.logEvent("emoji_preview_done");
    }

    /**
     * Parameterless start marker. The matching finish methods below carry the details.
     */
    public static void logEmojiProcessingStart() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_processing_start")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiProcessingStart());

        appEventsLogger.logEvent("emoji_processing_start");
    }

    /**
     * gestures is the GA action and the Facebook "result". frames is the GA value and the Facebook
     * "frame_number". selectionUsed becomes the GA label and the Facebook "face_detected" text.
     */
    public static void logEmojiProcessingFinish(boolean selectionUsed, int frames, String gestures) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_processing_finish")
                .setAction(gestures)
                .setValue(frames)
                .setLabel(String.valueOf(selectionUsed))
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiProcessingFinish(selectionUsed, frames, gestures));

        params.putString("face_detected", String.valueOf(selectionUsed));
        params.putInt("frame_number", frames);
        params.putString("result", gestures);

        appEventsLogger.logEvent("emoji_processing_finish", params);
    }

    /**
     * Variant for when no face flag is known. It uses the same event names but sets no GA label
     * and no "face_detected" key, and uses the two-argument EmojiProcessingFinish constructor.
     */
    public static void logEmojiProcessingFinishNoFace(int frames, String gestures) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("emoji_processing_finish")
                .setAction(gestures)
                .setValue(frames)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.EmojiProcessingFinish(frames, gestures));

        params.putInt("frame_number", frames);
        params.putString("result", gestures);

        appEventsLogger.logEvent("emoji_processing_finish", params);
    }

    /**
     * source is the GA action and the Facebook "source" parameter for this tooltip.
     */
    public static void logTooltipAddFrame(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_add_frame")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipAddFrame(source));

        params.putString("source", source);

        appEventsLogger.logEvent("tooltip_add_frame", params);
    }

    /**
     * A parameterless tooltip event, sent to all three sinks.
     */
    public static void logTooltipAddAnotherFrame() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_add_another_frame")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipAddAnotherFrame());

        appEventsLogger.logEvent("tooltip_add_another_frame");
    }

    /**
     * Same single-source shape as logTooltipAddFrame, under the tooltip_play names.
     */
    public static void logTooltipPlay(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_play")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipPlay(source));

        params.putString("source", source);

        appEventsLogger.logEvent("tooltip_play", params);
    }

    /**
     * Same single-source shape, under the tooltip_next names.
     */
    public static void logTooltipNext(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_next")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipNext(source));

        params.putString("source", source);

        appEventsLogger.logEvent("tooltip_next", params);
    }

    /**
     * A parameterless tooltip event for adding a sticker.
     */
    public static void logTooltipAddSticker() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_add_sticker")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipAddSticker());

        appEventsLogger.logEvent("tooltip_add_sticker");
    }

    /**
     * A parameterless tooltip event for animating a sticker.
     */
    public static void logTooltipStickerAnimate() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_sticker_animate")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipStickerAnimate());

        appEventsLogger.logEvent("tooltip_sticker_animate");
    }

    /**
     * A parameterless tooltip event for editing the background.
     */
    public static void logTooltipEditBackground() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_edit_background")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipEditBackground());

        appEventsLogger.logEvent("tooltip_edit_background");
    }

    /**
     * A parameterless tooltip event for saving to the gallery.
     */
    public static void logTooltipSaveToGallery() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_save_to_gallery")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipSaveToGallery());

        appEventsLogger.logEvent("tooltip_save_to_gallery");
    }

    /**
     * A parameterless tooltip event for creating another animation.
     */
    public static void logTooltipCreateAnotherAnimation() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tooltip_create_another_animation")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TooltipCreateAnotherAnimation());

        appEventsLogger.logEvent("tooltip_create_another_animation");
    }

    /**
     * The Facebook parameter key is the same as the event name, tutorial_open. source is also the
     * GA action.
     */
    public static void logTutorialOpen(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tutorial_open")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TutorialOpen(source));

        params.putString("tutorial_open", source);

        appEventsLogger.logEvent("tutorial_open", params);
    }

    /**
     * A parameterless tutorial-close event, sent to all three sinks.
     */
    public static void logTutorialClose() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tutorial_close")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TutorialClose());

        appEventsLogger.logEvent("tutorial_close");
    }

    /**
     * A parameterless tutorial-done event.
     */
    public static void logTutorialDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tutorial_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TutorialDone());

        appEventsLogger.logEvent("tutorial_done");
    }

    /**
     * The ManualTraceClick constructor takes numberFrames first, so the PAanalytics argument order
     * differs from this method's own parameter order. GA gets the tutorial flag as the action and
     * id as the label.
     */
    public static void logManualTraceClick(boolean hasManualTraceTutorial, String numberFrames, String id, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("manual_trace_click")
                .setAction(String.valueOf(hasManualTraceTutorial))
                .setLabel(id)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ManualTraceClick(numberFrames, hasManualTraceTutorial, id, selectionUsed));

        params.putString("has_manual_trace", String.valueOf(hasManualTraceTutorial));
        params.putString("id", numberFrames);
        params.putString("sticker_id", id);
        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("manual_trace_click", params);
    }

    /**
     * Parameterless. The GA category here is the string manual_tracing_done, while the Facebook
     * event is manual_tracing_close.
     */
    public static void logManualTracingClose() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("manual_tracing_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ManualTracingClose());

        appEventsLogger.logEvent("manual_tracing_close");
    }

    /**
     * seconds becomes the GA event value and the Facebook int "traced_duration". source is the GA
     * action and the Facebook "id".
     */
    public static void logManualTracingDone(String source, int seconds, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("manual_tracing_done")
                .setAction(source)
                .setValue(seconds)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ManualTracingDone(source, seconds, selectionUsed));

        params.putString("id", source);
        params.putInt("traced_duration", seconds);
        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("manual_tracing_done", params);
    }

    /**
     * source is the GA action and the Facebook "id". selectionUsed goes only to Facebook as the
     * "onboarding" text and to PAanalytics.
     */
    public static void logManualTracingOpen(String source, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("manual_tracing_open")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ManualTracingOpen(source, selectionUsed));

        params.putString("id", source);
        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("manual_tracing_open", params);
    }

    /**
     * The trimmed sticker's source is the GA action and the Facebook "id".
     */
    public static void logStickerTrimmed(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sticker_trimmed")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.StickerTrimmed(source));

        params.putString("id", source);

        appEventsLogger.logEvent("sticker_trimmed", params);
    }

    /**
     * Same source/onboarding pair as logManualTracingOpen, under the sticker_options_open names.
     */
    public static void logStickerOptionsOpen(String source, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sticker_options_open")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.StickerOptionsOpen(source, selectionUsed));

        params.putString("id", source);
        params.putString("onboarding", String.valueOf(selectionUsed));

        appEventsLogger.logEvent("sticker_options_open", params);
    }

    /**
     * source is the GA action and id the GA label. Here the Bundle is filled before the
     * PAanalytics send.
     */
    public static void logStickerDelete(String source, String id) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sticker_delete")
                .setAction(source)
                .setLabel(id)
                .build());
        params.putString("id", source);
        params.putString("sticker_id", id);
        PAanalytics.INSTANCE.logEvent(new EventFactory.StickerDelete(source, id));

        appEventsLogger.logEvent("sticker_delete", params);
    }

    /**
     * source is the GA action and the Facebook "id" for each rearrangement.
     */
    public static void logNewEditorStickersRearrange(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_stickers_rearrange")
                .setAction(source)
                .build());
        params.putString("id", source);
        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorStickersRearrange(source));

        appEventsLogger.logEvent("new_editor_stickers_rearrange", params);
    }

    /**
     * Same single-source shape as the rearrange event, under the background-edit names.
     */
    public static void logNewEditorBackgroundEditClick(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_background_edit_click")
                .setAction(source)
                .build());
        params.putString("id", source);
        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorBackgroundEditClick(source));

        appEventsLogger.logEvent("new_editor_background_edit_click", params);
    }

    /**
     * source and id become the GA action and label. selectionUsed reaches only Facebook, as
     * "onboarding", and PAanalytics.
     */
    public static void logAddSticker(String source, String id, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("add_sticker")
                .setAction(source)
                .setLabel(id)
                .build());

        params.putString("id", source);
        params.putString("sticker_id", id);
        params.putString("onboarding", String.valueOf(selectionUsed));
        PAanalytics.INSTANCE.logEvent(new EventFactory.AddSticker(source, id, selectionUsed));

        appEventsLogger.logEvent("add_sticker", params);
    }

    /**
     * A parameterless title-change event, sent to all three sinks.
     */
    public static void logTitleChanged() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("title_changed")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TitleChanged());

        appEventsLogger.logEvent("title_changed");
    }

    /**
     * The cast to long drops the fraction before GA sees the speed, so 1.75f becomes 1 and 0.5f
     * becomes 0. Facebook and PAanalytics keep the float.
     */
    public static void logSpeedChanged(float speed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("speed_changed")
                .setValue((long) speed)
                .build());

        params.putFloat("resulting_speed", speed);

        PAanalytics.INSTANCE.logEvent(new EventFactory.SpeedChanged(speed));

        appEventsLogger.logEvent("speed_changed", params);
    }

    /**
     * source is the GA action and the Facebook "id" for the new editor's preview.
     */
    public static void logNewEditorPreview(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_preview")
                .setAction(source)
                .build());
        params.putString("id", source);
        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorPreview(source));

        appEventsLogger.logEvent("new_editor_preview", params);
    }

    /**
     * GA packs this summary into the standard fields plus custom dimensions 3 to 6: duration as
     * the action text, layersNumber as the value, frameEditorUsed as the label. selectionStarted
     * never reaches GA; it goes only to the Facebook "onboarding" key and PAanalytics.
     */
    public static void logNewEditorDone(int duration, boolean frameEditorUsed, String id, int layersNumber, boolean layersUsed, boolean manualTraceTutorialUsed,
                                        float speed, int stickerCount, boolean selectionStarted) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_done")
                .setAction(String.valueOf(duration))
                .setValue(layersNumber)
                .setLabel(String.valueOf(frameEditorUsed))
                .setCustomDimension(3, String.valueOf(layersUsed))
                .setCustomDimension(4, String.valueOf(manualTraceTutorialUsed))
                .setCustomDimension(5, String.valueOf(speed))
                .setCustomDimension(6, String.valueOf(stickerCount))
                .build());

        params.putString("id", id);
        params.putInt("duration", duration);
        params.putString("frame_editor_used", String.valueOf(frameEditorUsed));
        params.putInt("layers_max_count", layersNumber);
        params.putString("layers_used", String.valueOf(layersUsed));
        params.putString("manual_trace_used", String.valueOf(manualTraceTutorialUsed));
        params.putFloat("speed", speed);
        params.putInt("sticker_count", stickerCount);
        params.putString("onboarding", String.valueOf(selectionStarted));

        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorDone(duration, frameEditorUsed, id, layersNumber, layersUsed,
                manualTraceTutorialUsed, speed, stickerCount, selectionStarted));

        appEventsLogger.logEvent("new_editor_done", params);
    }

    /**
     * Compared with logNewEditorDone, source takes the GA action and duration the GA value.
     * layersNumber moves into dimension 3, so each later field sits one dimension higher, up to
     * stickerCount in dimension 7.
     */
    public static void logNewEditorClose(int duration, boolean frameEditorUsed, String id, int layersNumber, boolean layersUsed,
                                         boolean manualTraceTutorialUsed, String source, float speed, int stickerCount) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_close")
                .setAction(source)
                .setValue(duration)
                .setLabel(String.valueOf(frameEditorUsed))
                .setCustomDimension(3, String.valueOf(layersNumber))
                .setCustomDimension(4, String.valueOf(layersUsed))
                .setCustomDimension(5, String.valueOf(manualTraceTutorialUsed))
                .setCustomDimension(6, String.valueOf(speed))
                .setCustomDimension(7, String.valueOf(stickerCount))
                .build());

        params.putString("id", id);
        params.putInt("duration", duration);
        params.putString("frame_editor_used", String.valueOf(frameEditorUsed));
        params.putInt("layers_max_count", layersNumber);
        params.putString("layers_used", String.valueOf(layersUsed));
        params.putString("manual_trace_used", String.valueOf(manualTraceTutorialUsed));
        params.putFloat("speed", speed);
        params.putInt("sticker_count", stickerCount);
        params.putString("source", source);

        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorClose(duration, frameEditorUsed, id, layersNumber, layersUsed,
                manualTraceTutorialUsed, source, speed, stickerCount));

        appEventsLogger.logEvent("new_editor_close", params);
    }

    /**
     * first becomes the GA label as "true" or "false". The id and selectionUsed reach only
     * Facebook and PAanalytics.
     */
    public static void logNewEditorOpen(String id, boolean first, String source, boolean selectionUsed) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("new_editor_open")
                .setAction(source)
                .setLabel(String.valueOf(first))
                .build());

        params.putString("id", id);
        params.putString("first", String.valueOf(first));
        params.putString("source", source);
        params.putString("onboarding", String.valueOf(selectionUsed));

        PAanalytics.INSTANCE.logEvent(new EventFactory.NewEditorOpen(id, first, source, selectionUsed));

        appEventsLogger.logEvent("new_editor_open", params);
    }

    /**
     * A parameterless main-screen onboarding open event. The onboarding open/done pairs that
     * follow all share this three-sink shape.
     */
    public static void logMainScreenOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("main_screen_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainScreenOnBoardingOpen());

        appEventsLogger.logEvent("main_screen_onboarding_open");
    }

    /**
     * The matching main-screen onboarding done event.
     */
    public static void logMainScreenOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("main_screen_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.MainScreenOnBoardingDone());

        appEventsLogger.logEvent("main_screen_onboarding_done");
    }

    /**
     * Open event for the add-sticker onboarding step.
     */
    public static void logAddStickerOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("add_sticker_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.AddStickerOnBoardingOpen());

        appEventsLogger.logEvent("add_sticker_onboarding_open");
    }

    /**
     * Done event for the add-sticker onboarding step.
     */
    public static void logAddStickerOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("add_sticker_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.AddStickerOnBoardingDone());

        appEventsLogger.logEvent("add_sticker_onboarding_done");
    }

    /**
     * Open event for the record-sticker onboarding step.
     */
    public static void logRecordStickerOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("record_sticker_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.RecordStickerOnBoardingOpen());

        appEventsLogger.logEvent("record_sticker_onboarding_open");
    }

    /**
     * Done event for the record-sticker onboarding step.
     */
    public static void logRecordStickerOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("record_sticker_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.RecordStickerOnBoardingDone());

        appEventsLogger.logEvent("record_sticker_onboarding_done");
    }

    /**
     * Open event for the track-sticker onboarding step.
     */
    public static void logTrackStickerOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("track_sticker_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TrackStickerOnBoardingOpen());

        appEventsLogger.logEvent("track_sticker_onboarding_open");
    }

    /**
     * Done event for the track-sticker onboarding step.
     */
    public static void logTrackStickerOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("track_sticker_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.TrackStickerOnBoardingDone());

        appEventsLogger.logEvent("track_sticker_onboarding_done");
    }

    /**
     * Open event for the save-recording onboarding step.
     */
    public static void logSaveRecordingOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("save_recording_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.SaveRecordingOnBoardingOpen());

        appEventsLogger.logEvent("save_recording_onboarding_open");
    }

    /**
     * The only onboarding done event with a payload. shownToUser goes to PAanalytics and to the
     * Facebook "was_onboarding_shown" text, while the GA hit carries just the category.
     */
    public static void logSaveRecordingOnboardingDone(boolean shownToUser) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("save_recording_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.SaveRecordingOnBoardingDone(shownToUser));

        params.putString("was_onboarding_shown", String.valueOf(shownToUser));

        appEventsLogger.logEvent("save_recording_onboarding_done", params);
    }

    /**
     * Open event for the save-sticker-animation onboarding step.
     */
    public static void logSaveStickerAnimationOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("save_sticker_animation_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.SaveStickerAnimationOnBoardingOpen());

        appEventsLogger.logEvent("save_sticker_animation_onboarding_open");
    }

    /**
     * Done event for the save-sticker-animation onboarding step.
     */
    public static void logSaveStickerAnimationOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("save_sticker_animation_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.SaveStickerAnimationOnBoardingDone());

        appEventsLogger.logEvent("save_sticker_animation_onboarding_done");
    }

    /**
     * Open event for the share-animation onboarding step.
     */
    public static void logShareAnimationOnboardingOpen() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("share_animation_onboarding_open")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareAnimationOnBoardingOpen());

        appEventsLogger.logEvent("share_animation_onboarding_open");
    }

    /**
     * Done event for the share-animation onboarding step.
     */
    public static void logShareAnimationOnboardingDone() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("share_animation_onboarding_done")
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.ShareAnimationOnBoardingDone());

        appEventsLogger.logEvent("share_animation_onboarding_done");
    }

    /**
     * source identifies which onboarding was skipped. It is the GA action and the Facebook
     * "source" parameter.
     */
    public static void logOnboardingSkip(String source) {
        Bundle params = new Bundle();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("onboarding_skip")
                .setAction(source)
                .build());
        PAanalytics.INSTANCE.logEvent(new EventFactory.OnBoardingSkip(source));

        params.putString("source", source);

        appEventsLogger.logEvent("onboarding_skip", params);
    }
}
