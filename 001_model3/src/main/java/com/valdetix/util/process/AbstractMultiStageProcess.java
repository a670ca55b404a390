package com.valdetix.util.process;

/**
 * A process made of stages run in order. The first stage that fails ends the process with its
 * result; when every stage succeeds the process succeeds.
 */
public abstract class AbstractMultiStageProcess {

    /** Outcome of a process: success or failure, with a message for the user. */
    public static class ProcessResult {

        private final boolean success;
        private final String message;

        public ProcessResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static ProcessResult success() {
            // A success carries an empty message, never null.
            return new ProcessResult(true, "");
        }

        public static ProcessResult failure(String message) {
            return new ProcessResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String resultMessage() {
            return message;
        }
    }

    /** One stage of a process. */
    @FunctionalInterface
    protected interface Stage {

        ProcessResult run();
    }

    private ProcessResult result;

    /** Runs the stages in order until one fails, and keeps the result. */
    protected final ProcessResult runStages(Stage... stages) {
        // Resetting to success means a run with no stages succeeds and drops any earlier result.
        result = ProcessResult.success();
        for (Stage stage : stages) {
            ProcessResult r = stage.run();
            if (!r.isSuccess()) {
                result = r;
                // Once a stage fails, the later stages are not run.
                break;
            }
        }
        return result;
    }

    /** Result of the last run; null before the process has run. */
    public ProcessResult getResult() {
        return result;
    }

    public boolean succeeded() {
        // This is false before the first run, because the result is still null.
        return result != null && result.isSuccess();
    }
}
