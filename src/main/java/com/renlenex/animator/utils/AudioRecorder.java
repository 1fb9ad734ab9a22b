/*
 * Records the microphone into a 3GPP file with AMR narrowband audio through MediaRecorder, and
 * offers static checks for microphone hardware and the runtime record permission. start builds and
 * starts a new recorder and sets the recording flag. stop acts only while that flag is set, and it
 * resets and releases the recorder whether or not stopping succeeded. isRecording reports the same
 * flag, and start must come before stop.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;

public class AudioRecorder {

    private MediaRecorder recorder;
    private boolean recording;
    private int durationLimit;
    private String outputPath;

    public AudioRecorder(String path,int durationLimit) {
        this.outputPath = path;
        this.durationLimit = durationLimit;
    }

    public boolean start() {

        try {
            // A new recorder is built on every start. Any setup or prepare failure lands in the
            // catch, which releases the recorder and leaves recording false, so a later stop does
            // nothing.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputPath);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(32000);
            // MediaRecorder needs every set call made before prepare, and prepare made before
            // start.
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            recording = false;
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }

        return recording;
    }


    public boolean stop() {
        boolean success = true;
        if(recording){
            // A recording flag with no recorder behind it counts as a successful stop.
            if(recorder==null){
                return true;
            }
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start very quickly; this case returns false.
            try{
                recorder.stop();
            }catch(RuntimeException e) {
                e.printStackTrace();
                success = false;
            }
            finally {
                // The finally block frees the recorder and clears the flag even after a failed
                // stop, so the next start builds a new recorder.
                recorder.reset();
                recorder.release();
                recording = false;
            }
        }
        return success;
    }

    public static boolean hasMicrophone(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean requestMicrophonePermission(Activity context){

        boolean hasPermission = true;

        // Below Android M, permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous: the result arrives later in the activity's
                // permission callback under request code 210, and false is returned now.
                ActivityCompat.requestPermissions(context,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        210);
                hasPermission = false;
            } else {
                // When the permission is already held, the setting.mic.dialog preference is stored
                // as false.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("setting.mic.dialog", false);
                editor.apply();
            }

        }

        return hasPermission;

    }

    public boolean isRecording() {
        return recording;
    }
}
