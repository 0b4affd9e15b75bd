/*
 * Groups an array of error entries and an array of warning entries, each entry pairing a code
 * string with a message string. Both arrays stay null until set, and each getter returns the
 * stored array itself, so edits to its elements show through this object.
 */
package ir.telritec.badpa.model;

public class ErrorModel {
    private ErrorMessage[] error_messages;
    private WarningMessage[] warning_messages;

    public ErrorMessage[] getError_messages() {
        return error_messages;
    }

    public void setError_messages(ErrorMessage[] error_messages) {
        this.error_messages = error_messages;
    }

    public WarningMessage[] getWarning_messages() {
        return warning_messages;
    }

    public void setWarning_messages(WarningMessage[] warning_messages) {
        this.warning_messages = warning_messages;
    }

    /**
     * As a non-static inner class, an entry built with new needs an enclosing ErrorModel instance,
     * as in model.new ErrorMessage().
     */
    public class ErrorMessage {

        private String error_code;
        private String error_msg;

        public String getError_msg() {
            return error_msg;
        }

        public void setError_msg(String error_msg) {
            this.error_msg = error_msg;
        }

        public String getError_code() {
            return error_code;
        }

        public void setError_code(String error_code) {
            this.error_code = error_code;
        }
    }

    /**
     * Same shape as ErrorMessage but with warning fields, and likewise tied to an enclosing
     * ErrorModel.
     */
    public class WarningMessage {

        private String warning_code;
        private String warning_msg;

        public String getWarning_code() {
            return warning_code;
        }

        public void setWarning_code(String warning_code) {
            this.warning_code = warning_code;
        }

        public String getWarning_msg() {
            return warning_msg;
        }

        public void setWarning_msg(String warning_msg) {
            this.warning_msg = warning_msg;
        }
    }

}
