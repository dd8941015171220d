/*
 * Callback through which the pairing wizard tells its host activity that it has finished.
 */
package ui.onboarding;

/**
 * Implemented by the activity that hosts AddLocationFragment; told when the wizard is finished.
 */
public interface DoneListener {
    void onDone();
}
