package ir.telritec.badpa.model;

/**
 * The balance answer: the user's credit and the transactions that made it. trans_history stays
 * null when the answer has none.
 */
public class MoneyModel {
    private double user_credit;
    private RowModel[] trans_history;

    public double getUser_credit() {
        return user_credit;
    }

    public void setUser_credit(double user_credit) {
        this.user_credit = user_credit;
    }

    public RowModel[] getTrans_history() {
        return trans_history;
    }

    /**
     * One transaction. A negative amount is a debit; date is the time in milliseconds as text.
     */
    public static class RowModel {
        private double amount;
        private String comments;
        private String date;

        public double getAmount() {
            return amount;
        }

        public String getComments() {
            return comments;
        }

        public String getDate() {
            return date;
        }
    }
}
