/*
 * Nests the signed-in user's mobile number, token, name and email one level down, under user_data,
 * as the answer's JSON lays them out. There are no setters, so each field keeps what parsing gave
 * it, and a missing key leaves it null.
 */
package ir.telritec.badpa.model.user;

/**
 * The answer to a verified sign-in code: the signed-in user's data.
 */
public class SignModel {
    private UserDataModel user_data;

    public UserDataModel getUser_data() {
        return user_data;
    }

    public static class UserDataModel {
        private String mobile_no;
        private String token;
        private String name;
        private String email;

        public String getMobile_no() {
            return mobile_no;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }
}
