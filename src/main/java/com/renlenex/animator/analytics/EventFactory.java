/*
 * Defines one AnalyticsEvent subclass per tracked user action, grouped by screen or feature. Each
 * constructor fixes the event name in its super call and attaches its arguments as named
 * parameters through putParam, so building an instance is the only step a caller needs. The name
 * and key strings form the contract with whatever reads the events, and several keys differ from
 * the Java argument names. Two classes have protected constructors and pass a null name; the sink
 * registered in the application class acts only on non-null names.
 */
package com.renlenex.animator.analytics;

import com.renlenex.analytics.event.AnalyticsEvent;

public class EventFactory {

    /**
     * The source string is stored under the key source, and no other parameter is attached.
     */
    public static class OnBoardingSkip extends AnalyticsEvent {
        public OnBoardingSkip(String source) {
            super("onboarding_skip");
            putParam("source", source);
        }
    }

    /**
     * Each onboarding step has an Open and a Done event. Only SaveRecordingOnBoardingDone carries
     * a value; every other event in this group sends just its name.
     */
    public static class ShareAnimationOnBoardingDone extends AnalyticsEvent {
        public ShareAnimationOnBoardingDone() {
            super("share_animation_onboarding_done");
        }
    }

    public static class ShareAnimationOnBoardingOpen extends AnalyticsEvent {
        public ShareAnimationOnBoardingOpen() {
            super("share_animation_onboarding_open");
        }
    }

    public static class SaveStickerAnimationOnBoardingDone extends AnalyticsEvent {
        public SaveStickerAnimationOnBoardingDone() {
            super("save_sticker_animation_onboarding_done");
        }
    }

    public static class SaveStickerAnimationOnBoardingOpen extends AnalyticsEvent {
        public SaveStickerAnimationOnBoardingOpen() {
            super("save_sticker_animation_onboarding_open");
        }
    }

    public static class SaveRecordingOnBoardingDone extends AnalyticsEvent {
        /**
         * The flag is stored under was_onboarding_shown, whereas the editor events store a similar
         * flag under the shorter key onboarding.
         */
        public SaveRecordingOnBoardingDone(boolean was_onboarding_shown) {
            super("save_recording_onboarding_done");
            putParam("was_onboarding_shown", was_onboarding_shown);
        }
    }

    public static class SaveRecordingOnBoardingOpen extends AnalyticsEvent {
        public SaveRecordingOnBoardingOpen() {
            super("save_recording_onboarding_open");
        }
    }

    public static class TrackStickerOnBoardingDone extends AnalyticsEvent {
        public TrackStickerOnBoardingDone() {
            super("track_sticker_onboarding_done");
        }
    }

    public static class TrackStickerOnBoardingOpen extends AnalyticsEvent {
        public TrackStickerOnBoardingOpen() {
            super("track_sticker_onboarding_open");
        }
    }

    public static class RecordStickerOnBoardingDone extends AnalyticsEvent {
        public RecordStickerOnBoardingDone() {
            super("record_sticker_onboarding_done");
        }
    }

    public static class RecordStickerOnBoardingOpen extends AnalyticsEvent {
        public RecordStickerOnBoardingOpen() {
            super("record_sticker_onboarding_open");
        }
    }

    public static class AddStickerOnBoardingDone extends AnalyticsEvent {
        public AddStickerOnBoardingDone() {
            super("add_sticker_onboarding_done");
        }
    }

    public static class AddStickerOnBoardingOpen extends AnalyticsEvent {
        public AddStickerOnBoardingOpen() {
            super("add_sticker_onboarding_open");
        }
    }

    public static class MainScreenOnBoardingDone extends AnalyticsEvent {
        public MainScreenOnBoardingDone() {
            super("main_screen_onboarding_done");
        }
    }

    public static class MainScreenOnBoardingOpen extends AnalyticsEvent {
        public MainScreenOnBoardingOpen() {
            super("main_screen_onboarding_open");
        }
    }

    // Progression

    public static class NewEditorClose extends AnalyticsEvent {
        /**
         * The signature mixes three booleans with ints, strings and a float. Swapping two
         * arguments of the same type, such as layers_used and manual_trace_used, still compiles
         * but files each value under the wrong key.
         */
        public NewEditorClose(int duration, boolean frame_editor_used, String id, int layers_max_count,
                              boolean layers_used, boolean manual_trace_used, String source, float speed,
                              int sticker_count) {
            super("new_editor_close");

            putParam("duration", duration);
            putParam("frame_editor_used", frame_editor_used);
            putParam("id", id);
            putParam("layers_max_count", layers_max_count);
            putParam("layers_used", layers_used);
            putParam("manual_trace_used", manual_trace_used);
            putParam("source", source);
            putParam("speed", speed);
            putParam("sticker_count", sticker_count);
        }
    }

    public static class NewEditorDone extends AnalyticsEvent {
        /**
         * Holds the same values as NewEditorClose without source. The was_onboarding_shown
         * argument is stored under the key onboarding.
         */
        public NewEditorDone(int duration, boolean frame_editor_used, String id, int layers_max_count,
                             boolean layers_used, boolean manual_trace_used, float speed, int sticker_count,
                             boolean was_onboarding_shown) {
            super("new_editor_done");

            putParam("duration", duration);
            putParam("frame_editor_used", frame_editor_used);
            putParam("id", id);
            putParam("layers_max_count", layers_max_count);
            putParam("layers_used", layers_used);
            putParam("manual_trace_used", manual_trace_used);
            putParam("speed", speed);
            putParam("sticker_count", sticker_count);
            putParam("onboarding", was_onboarding_shown);
        }
    }

    public static class NewEditorOpen extends AnalyticsEvent {
        /**
         * The signature lists id first, but the value is added second; the order of putParam calls
         * does not affect which key a value lands under.
         */
        public NewEditorOpen(String id, boolean first, String source, boolean onboarding) {
            super("new_editor_open");

            putParam("first", first);
            putParam("id", id);
            putParam("source", source);
            putParam("onboarding", onboarding);
        }
    }

    public static class NewEditorPreview extends AnalyticsEvent {
        public NewEditorPreview(String id) {
            super("new_editor_preview");

            putParam("id", id);
        }
    }

    /**
     * The protected constructor means only subclasses or classes in this package can create it. It
     * passes a null name and attaches no parameters.
     */
    public static class DurationChanged extends AnalyticsEvent {
        protected DurationChanged() {
            super((String)null);
        }
    }

    public static class SpeedChanged extends AnalyticsEvent {
        /**
         * The speed is stored under resulting_speed, not under speed as in the editor and save
         * events.
         */
        public SpeedChanged(float speed) {
            super("speed_changed");

            putParam("resulting_speed", speed);
        }
    }

    public static class TitleChanged extends AnalyticsEvent {
        public TitleChanged() {
            super("title_changed");
        }
    }

    public static class AddSticker extends AnalyticsEvent {
        /**
         * sticker_id and id are both strings next to each other, so passing them in the wrong
         * order compiles but files each under the other key.
         */
        public AddSticker(String id, String sticker_id, boolean onboarding) {
            super("add_sticker");

            putParam("id", id);
            putParam("sticker_id", sticker_id);
            putParam("onboarding", onboarding);
        }
    }

    public static class NewEditorBackgroundEditClick extends AnalyticsEvent {
        /**
         * Like NewEditorPreview and NewEditorStickersRearrange, this event carries only the id
         * key.
         */
        public NewEditorBackgroundEditClick(String id) {
            super("new_editor_background_edit_click");

            putParam("id", id);
        }
    }

    public static class NewEditorStickersRearrange extends AnalyticsEvent {
        public NewEditorStickersRearrange(String id) {
            super("new_editor_stickers_rearrange");

            putParam("id", id);
        }
    }

    // Stickers

    public static class StickerDelete extends AnalyticsEvent {
        /**
         * Takes two string ids in a row: the first is stored under id, the second under
         * sticker_id.
         */
        public StickerDelete(String id, String sticker_id) {
            super("sticker_delete");

            putParam("id", id);
            putParam("sticker_id", sticker_id);
        }
    }

    public static class StickerOptionsOpen extends AnalyticsEvent {
        public StickerOptionsOpen(String id, boolean onboarding) {
            super("sticker_options_open");

            putParam("id", id);
            putParam("onboarding", onboarding);
        }
    }

    public static class StickerTrimmed extends AnalyticsEvent {
        public StickerTrimmed(String id) {
            super("sticker_trimmed");

            putParam("id", id);
        }
    }

    public static class ManualTraceClick extends AnalyticsEvent {
        /**
         * Strings and booleans alternate in the signature. The first boolean is has_manual_trace
         * and the last is onboarding, and swapping them compiles unnoticed.
         */
        public ManualTraceClick(String id, boolean has_manual_trace, String sticker_id, boolean onboarding) {
            super("manual_trace_click");

            putParam("id", id);
            putParam("has_manual_trace", has_manual_trace);
            putParam("sticker_id", sticker_id);
            putParam("onboarding", onboarding);
        }
    }

    public static class ManualTracingDone extends AnalyticsEvent {
        /**
         * traced_duration is an int in whatever unit the caller supplies; no check or conversion
         * happens here.
         */
        public ManualTracingDone(String id, int traced_duration, boolean onboarding) {
            super("manual_tracing_done");

            putParam("id", id);
            putParam("traced_duration", traced_duration);
            putParam("onboarding", onboarding);
        }
    }

    public static class ManualTracingClose extends AnalyticsEvent {
        /**
         * Unlike ManualTracingOpen and ManualTracingDone, the close event carries no id and no
         * onboarding flag.
         */
        public ManualTracingClose() {
            super("manual_tracing_close");
        }
    }

    public static class ManualTracingOpen extends AnalyticsEvent {
        public ManualTracingOpen(String id, boolean onboarding) {
            super("manual_tracing_open");

            putParam("id", id);
            putParam("onboarding", onboarding);
        }
    }

    // Tooltips

    public static class TutorialDone extends AnalyticsEvent {
        public TutorialDone() {
            super("tutorial_done");
        }
    }

    public static class TutorialClose extends AnalyticsEvent {
        public TutorialClose() {
            super("tutorial_close");
        }
    }

    public static class TutorialOpen extends AnalyticsEvent {
        /**
         * Of the three tutorial events, only this open event carries a parameter.
         */
        public TutorialOpen(String source) {
            super("tutorial_open");

            putParam("source", source);
        }
    }

    /**
     * Most tooltip events carry only their name; TooltipNext, TooltipPlay and TooltipAddFrame also
     * take a source string.
     */
    public static class TooltipCreateAnotherAnimation extends AnalyticsEvent {
        public TooltipCreateAnotherAnimation() {
            super("tooltip_create_another_animation");
        }
    }

    public static class TooltipNext extends AnalyticsEvent {
        public TooltipNext(String source) {
            super("tooltip_next");

            putParam("source", source);
        }
    }

    public static class TooltipPlay extends AnalyticsEvent {
        public TooltipPlay(String source) {
            super("tooltip_play");

            putParam("source", source);
        }
    }

    public static class TooltipSaveToGallery extends AnalyticsEvent {
        public TooltipSaveToGallery() {
            super("tooltip_save_to_gallery");
        }
    }

    public static class TooltipEditBackground extends AnalyticsEvent {
        public TooltipEditBackground() {
            super("tooltip_edit_background");
        }
    }

    public static class TooltipStickerAnimate extends AnalyticsEvent {
        public TooltipStickerAnimate() {
            super("tooltip_sticker_animate");
        }
    }

    public static class TooltipAddSticker extends AnalyticsEvent {
        public TooltipAddSticker() {
            super("tooltip_add_sticker");
        }
    }

    public static class TooltipAddAnotherFrame extends AnalyticsEvent {
        public TooltipAddAnotherFrame() {
            super("tooltip_add_another_frame");
        }
    }

    public static class TooltipAddFrame extends AnalyticsEvent {
        public TooltipAddFrame(String source) {
            super("tooltip_add_frame");

            putParam("source", source);
        }
    }

    // Layer processing

    public static class EmojiProcessingFinish extends AnalyticsEvent {
        /**
         * The full form stores face_detected next to frame_number and result.
         */
        public EmojiProcessingFinish(boolean face_detected, int frame_number, String result) {
            super("emoji_processing_finish");

            putParam("face_detected", face_detected);
            putParam("frame_number", frame_number);
            putParam("result", result);
        }

        /**
         * This form leaves the face_detected key out entirely rather than sending false, so the
         * event then has two parameters instead of three.
         */
        public EmojiProcessingFinish(int frame_number, String result) {
            super("emoji_processing_finish");

            putParam("frame_number", frame_number);
            putParam("result", result);
        }
    }

    public static class EmojiProcessingStart extends AnalyticsEvent {
        public EmojiProcessingStart() {
            super("emoji_processing_start");
        }
    }

    public static class EmojiPreviewDone extends AnalyticsEvent {
        public EmojiPreviewDone() {
            super("emoji_preview_done");
        }
    }

    public static class EmojiPreviewReset extends AnalyticsEvent {
        public EmojiPreviewReset() {
            super("emoji_preview_reset");
        }
    }

    public static class EmojiPreviewClose extends AnalyticsEvent {
        public EmojiPreviewClose() {
            super("emoji_preview_close");
        }
    }

    public static class EmojiPreviewOpen extends AnalyticsEvent {
        public EmojiPreviewOpen() {
            super("emoji_preview_open");
        }
    }

    public static class EmojiCameraDone extends AnalyticsEvent {
        /**
         * camera is a string and duration an int; both pass through without checks.
         */
        public EmojiCameraDone(String camera, int duration) {
            super("emoji_camera_done");

            putParam("camera", camera);
            putParam("duration", duration);
        }
    }

    public static class EmojiCameraClose extends AnalyticsEvent {
        public EmojiCameraClose() {
            super("emoji_camera_close");
        }
    }

    public static class EmojiCameraOpen extends AnalyticsEvent {
        public EmojiCameraOpen() {
            super("emoji_camera_open");
        }
    }

    // Cross promotion

    public static class CrossPromotionClicked extends AnalyticsEvent {
        /**
         * The Java name bundleId maps to the key bundle_id, and rank goes in as an int.
         */
        public CrossPromotionClicked(String bundleId, int rank) {
            super("cross_promotion_clicked");

            putParam("bundle_id", bundleId);
            putParam("rank", rank);
        }
    }

    // Share

    public static class NewProjectClicked extends AnalyticsEvent {
        public NewProjectClicked(String id) {
            super("new_project_clicked");

            putParam("id", id);
        }
    }

    public static class ShareClicked extends AnalyticsEvent {
        /**
         * The float animation_duration is stored under the key size, not duration. photo_url is
         * passed on as given.
         */
        public ShareClicked(String id, String source, String type, float animation_duration, String photo_url) {
            super("share_clicked");

            putParam("id", id);
            putParam("source", source);
            putParam("type", type);
            putParam("size", animation_duration);
            putParam("photo_url", photo_url);
        }
    }

    public static class ShareDone extends AnalyticsEvent {
        /**
         * Of the share events, only this one and ShareOpen take a value: did_share here and
         * onboarding there. ShareClose carries none.
         */
        public ShareDone(boolean did_share) {
            super("share_done");

            putParam("did_share", did_share);
        }
    }

    public static class ShareClose extends AnalyticsEvent {
        public ShareClose() {
            super("share_close");
        }
    }

    public static class ShareOpen extends AnalyticsEvent {
        public ShareOpen(boolean onboarding) {
            super("share_open");

            putParam("onboarding", onboarding);
        }
    }

    // Preview

    public static class SaveProject extends AnalyticsEvent {
        /**
         * Three ints follow the id (layers_number, frames_number, max_start_position), so swapping
         * any two compiles but mislabels the counts.
         */
        public SaveProject(String id, int layers_number, int frames_number, int max_start_position, float speed) {
            super("save_project");

            putParam("id", id);
            putParam("layers_number", layers_number);
            putParam("frames_number", frames_number);
            putParam("max_start_position", max_start_position);
            putParam("speed", speed);
        }
    }

    public static class PreviewDone extends AnalyticsEvent {
        /**
         * with_popup is the only parameter in the preview group; PreviewClose and PreviewOpen send
         * only their names.
         */
        public PreviewDone(boolean with_popup) {
            super("preview_done");

            putParam("with_popup", with_popup);
        }
    }

    public static class PreviewClose extends AnalyticsEvent {
        public PreviewClose() {
            super("preview_close");
        }
    }

    public static class PreviewOpen extends AnalyticsEvent {
        public PreviewOpen() {
            super("preview_open");
        }
    }

    // Options

    public static class LayerEditClicked extends AnalyticsEvent {
        public LayerEditClicked(String id, String source) {
            super("layer_edit_clicked");

            putParam("id", id);
            putParam("source", source);
        }
    }

    public static class LayerOptionsOpen extends AnalyticsEvent {
        /**
         * Uses the same pattern as DurationChanged: a protected constructor, a null name and no
         * parameters.
         */
        protected LayerOptionsOpen() {
            super((String)null);
        }
    }

    public static class LayerOptionChanged extends AnalyticsEvent {
        /**
         * Three strings in a row, stored in signature order under id, type and option; swapping
         * any two compiles and mislabels the data.
         */
        public LayerOptionChanged(String id, String type, String option) {
            super("layer_option_changed");

            putParam("id", id);
            putParam("type", type);
            putParam("option", option);
        }
    }

    public static class LayerRearrange extends AnalyticsEvent {
        public LayerRearrange(String id) {
            super("layer_rearrange");

            putParam("id", id);
        }
    }

    public static class LayerLayoutChanged extends AnalyticsEvent {
        /**
         * The ratio goes in as a float next to the id, with no range check here.
         */
        public LayerLayoutChanged(String id, float ratio) {
            super("layer_layout_changed");

            putParam("id", id);
            putParam("ratio", ratio);
        }
    }

    // Layers

    public static class LayerAdded extends AnalyticsEvent {
        /**
         * type is a free string; this class enforces no fixed set of allowed values.
         */
        public LayerAdded(String id, String type) {
            super("layer_added");

            putParam("id", id);
            putParam("type", type);
        }
    }

    public static class LayersClose extends AnalyticsEvent {
        /**
         * The method string is stored under the key method, the same key MainFabClose uses.
         */
        public LayersClose(String method) {
            super("layers_close");

            putParam("method", method);
        }
    }

    public static class LayersOpen extends AnalyticsEvent {
        public LayersOpen() {
            super("layers_open");
        }
    }

    // Selection

    public static class SelectionOperation extends AnalyticsEvent {
        /**
         * In the selection group, SelectionOperation takes an action, SelectionErased and
         * SelectionMade take a source, and SelectionDone, SelectionClose and SelectionOpen carry
         * only their names.
         */
        public SelectionOperation(String action) {
            super("selection_operation");

            putParam("action", action);
        }
    }

    public static class SelectionErased extends AnalyticsEvent {
        public SelectionErased(String source) {
            super("selection_erased");

            putParam("source", source);
        }
    }

    public static class SelectionMade extends AnalyticsEvent {
        public SelectionMade(String source) {
            super("selection_made");

            putParam("source", source);
        }
    }

    public static class SelectionDone extends AnalyticsEvent {
        public SelectionDone() {
            super("selection_done");
        }
    }

    public static class SelectionClose extends AnalyticsEvent {
        public SelectionClose() {
            super("selection_close");
        }
    }

    public static class SelectionOpen extends AnalyticsEvent {
        public SelectionOpen() {
            super("selection_open");
        }
    }

    // Editor

    public static class EditorPreview extends AnalyticsEvent {
        public EditorPreview(String id, String source) {
            super("editor_preview");

            putParam("id", id);
            putParam("source", source);
        }
    }

    public static class EditorClosed extends AnalyticsEvent {
        /**
         * Both arguments are strings: the first is stored under id, the second under action.
         */
        public EditorClosed(String id, String action) {
            super("editor_closed");

            putParam("id", id);
            putParam("action", action);
        }
    }

    public static class EditorHistoryStepped extends AnalyticsEvent {
        public EditorHistoryStepped(String id, String type) {
            super("editor_history_stepped");

            putParam("id", id);
            putParam("type", type);
        }
    }

    public static class EditorSelectionOpen extends AnalyticsEvent {
        public EditorSelectionOpen(String id) {
            super("editor_selection_open");

            putParam("id", id);
        }
    }

    public static class EditorSettingsOpen extends AnalyticsEvent {
        /**
         * The keys are added with source first and then id, while the signature takes id first.
         * Callers must follow the signature order.
         */
        public EditorSettingsOpen(String id, String source) {
            super("editor_settings_open");

            putParam("source", source);
            putParam("id", id);
        }
    }

    public static class EditorAddFrame extends AnalyticsEvent {
        /**
         * Same argument order as EditorSettingsOpen: id first in the signature, even though source
         * is added first.
         */
        public EditorAddFrame(String id, String source) {
            super("editor_add_frame");

            putParam("source", source);
            putParam("id", id);
        }
    }

    public static class EditorFrameAction extends AnalyticsEvent {
        /**
         * The signature takes id then type; both are strings, so swapping them compiles without
         * error.
         */
        public EditorFrameAction(String id, String type) {
            super("editor_frame_action");

            putParam("type", type);
            putParam("id", id);
        }
    }

    public static class EditProject extends AnalyticsEvent {
        /**
         * Takes six arguments: four strings (id, source, location, base_id) followed by the
         * temporary and onboarding flags. base_id is stored under its own key, separate from id.
         */
        public EditProject(String id, String source, String location, String base_id, boolean temporary, boolean onboarding) {
            super("edit_project");

            putParam("source", source);
            putParam("location", location);
            putParam("id", id);
            putParam("base_id", base_id);
            putParam("temporary", temporary);
            putParam("onboarding", onboarding);
        }
    }

    // Chooser

    public static class EditorDone extends AnalyticsEvent {
        public EditorDone() {
            super("editor_done");
        }
    }

    public static class EditorOpen extends AnalyticsEvent {
        public EditorOpen(String source) {
            super("editor_open");

            putParam("source", source);
        }
    }

    public static class CreateProject extends AnalyticsEvent {
        /**
         * orientation and source_type are adjacent strings in the signature. Passing them in the
         * wrong order files each under the other's key, since both are stored by name.
         */
        public CreateProject(String id, String source, String orientation, String source_type, int frames_number) {
            super("create_project");

            putParam("source", source);
            putParam("id", id);
            putParam("frames_number", frames_number);
            putParam("source_type", source_type);
            putParam("orientation", orientation);
        }
    }

    public static class ChooserCameraDone extends AnalyticsEvent {
        public ChooserCameraDone() {
            super("chooser_camera_done");
        }
    }

    public static class ChooserCameraClose extends AnalyticsEvent {
        public ChooserCameraClose() {
            super("chooser_camera_close");
        }
    }

    public static class ChooserCameraOpen extends AnalyticsEvent {
        public ChooserCameraOpen() {
            super("chooser_camera_open");
        }
    }

    public static class ChooserGalleryDone extends AnalyticsEvent {
        /**
         * aspect_ratio is taken as a string label rather than a number, so its format is up to the
         * caller.
         */
        public ChooserGalleryDone(String aspect_ratio) {
            super("chooser_gallery_done");

            putParam("aspect_ratio", aspect_ratio);
        }
    }

    public static class ChooserGalleryClose extends AnalyticsEvent {
        public ChooserGalleryClose() {
            super("chooser_gallery_close");
        }
    }

    public static class ChooserGalleryOpen extends AnalyticsEvent {
        public ChooserGalleryOpen() {
            super("chooser_gallery_open");
        }
    }

    public static class ChooserPaperDone extends AnalyticsEvent {
        /**
         * The custom_color argument is stored under the key color.
         */
        public ChooserPaperDone(String paper, String custom_color, String aspect_ratio) {
            super("chooser_paper_done");

            putParam("paper", paper);
            putParam("color", custom_color);
            putParam("aspect_ratio", aspect_ratio);
        }

        /**
         * The two-argument form leaves out the color key entirely instead of sending an empty
         * value.
         */
        public ChooserPaperDone(String paper, String aspect_ratio) {
            super("chooser_paper_done");

            putParam("paper", paper);
            putParam("aspect_ratio", aspect_ratio);
        }
    }

    public static class ChooserPaperClose extends AnalyticsEvent {
        public ChooserPaperClose() {
            super("chooser_paper_close");
        }
    }

    public static class ChooserPaperOpen extends AnalyticsEvent {
        public ChooserPaperOpen() {
            super("chooser_paper_open");
        }
    }

    // Main screen

    public static class MainProjectClick extends AnalyticsEvent {
        /**
         * Both arguments are strings: the first is stored under location, the second under source.
         */
        public MainProjectClick(String location, String source) {
            super("main_project_click");

            putParam("location", location);
            putParam("source", source);
        }
    }

    public static class MainFabSelect extends AnalyticsEvent {
        /**
         * In the main-screen button group, MainFabOpen has no parameters, MainFabSelect takes a
         * source and MainFabClose a method string.
         */
        public MainFabSelect(String source) {
            super("main_fab_select");

            putParam("source", source);
        }
    }

    public static class MainFabClose extends AnalyticsEvent {
        public MainFabClose(String method) {
            super("main_fab_close");

            putParam("method", method);
        }
    }

    public static class MainFabOpen extends AnalyticsEvent {
        public MainFabOpen() {
            super("main_fab_open");
        }
    }
}
