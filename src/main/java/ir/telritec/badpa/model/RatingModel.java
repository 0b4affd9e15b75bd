/*
 * Pairs an order tracking code with an integer rating. The only constructor requires both values,
 * and nothing limits the rating to any range.
 */
package ir.telritec.badpa.model;

public class RatingModel {

    private String tracking_code;
    private int rating;


    public RatingModel(String tracking_code, int rating) {
        this.tracking_code = tracking_code;
        this.rating = rating;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
