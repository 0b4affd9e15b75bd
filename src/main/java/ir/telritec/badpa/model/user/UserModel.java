/*
 * Carries one user's account and sign-in data as plain mutable fields with getters and setters:
 * phone number, name, SMS code, tokens, email, balance, app version, referral number, push
 * identifier and an optional agent record. No method checks or derives a value, and each setter
 * only replaces its field, so callers are responsible for any consistency between fields. A few
 * fields start with fixed defaults, and the rest stay null or zero until set.
 */
package ir.telritec.badpa.model.user;

public class UserModel {

    /**
     * Field initializers run before this empty body even where they appear below it, so a new
     * instance already has device_type "android", role "user" and API_token equal to API_TOKEN.
     */
    public UserModel() {
    }

    /**
     * The String fields without an initializer start as null, and nothing here replaces them until
     * their setter is called.
     */
    private String token;
    private String cellphone_no;
    private String name;
    private String sms_code;

    private String device_type="android";
    /**
     * version and balance are primitives, so an unset value reads as 0 and 0.0 rather than null,
     * and "not set" cannot be told apart from zero.
     */
    private int version;

    private String ref_mobile_no;


    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    private String role="user";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDevice_type() {
        return device_type;
    }


    public String getAPI_token() {
        return API_token;
    }

    public void setAPI_token(String API_token) {
        this.API_token = API_token;
    }

    /**
     * The instance field may refer to API_TOKEN although it is declared one line later, because a
     * static final String constant is resolved at compile time; every new object starts with that
     * value, which setAPI_token can replace per instance.
     */
    private String API_token = API_TOKEN;
    public static final String API_TOKEN = "YOUR_API_TOKEN";

    public String getCellphone_no() {
        return cellphone_no;
    }

    public void setCellphone_no(String cellphone_no) {
        this.cellphone_no = cellphone_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef_mobile_no() {
        return ref_mobile_no;
    }

    public void setRef_mobile_no(String ref_mobile_no) {
        this.ref_mobile_no = ref_mobile_no;
    }

    /**
     * user_email and email are separate fields with no link in this class; setting one leaves the
     * other unchanged.
     */
    private String user_email;
    private String email;

    private double balance;

    /**
     * Stays null until setAgent is called, so callers of getAgent must handle a missing agent.
     */
    private AgentModel agent;

    /**
     * AgentModel is a non-static inner class, so each instance is created through an existing
     * UserModel (userModel.new AgentModel(...)) and keeps a hidden reference to it; its
     * constructor fills all seven fields in argument order, and the setters can change them
     * afterwards.
     */
    public class AgentModel {
        public AgentModel(String agent_code, String agent_build, String agent_play_services, String agent_package, String agent_android, String agent_unique_id, String agent_notif_id) {
            this.agent_code = agent_code;
            this.agent_build = agent_build;
            this.agent_play_services = agent_play_services;
            this.agent_package = agent_package;
            this.agent_android = agent_android;
            this.agent_unique_id = agent_unique_id;
            this.agent_notif_id = agent_notif_id;
        }
        private String agent_code;
        private String agent_build;
        private String agent_play_services;
        private String agent_package;
        private String agent_android;
        private String agent_unique_id;
        private String agent_notif_id;

        public String getAgent_code() {
            return agent_code;
        }

        public void setAgent_code(String agent_code) {
            this.agent_code = agent_code;
        }

        public String getAgent_build() {
            return agent_build;
        }

        public void setAgent_build(String agent_build) {
            this.agent_build = agent_build;
        }

        public String getAgent_play_services() {
            return agent_play_services;
        }

        public void setAgent_play_services(String agent_play_services) {
            this.agent_play_services = agent_play_services;
        }

        public String getAgent_package() {
            return agent_package;
        }

        public void setAgent_package(String agent_package) {
            this.agent_package = agent_package;
        }

        public String getAgent_android() {
            return agent_android;
        }

        public void setAgent_android(String agent_android) {
            this.agent_android = agent_android;
        }

        public String getAgent_unique_id() {
            return agent_unique_id;
        }

        public void setAgent_unique_id(String agent_unique_id) {
            this.agent_unique_id = agent_unique_id;
        }

        public String getAgent_notif_id() {
            return agent_notif_id;
        }

        public void setAgent_notif_id(String agent_notif_id) {
            this.agent_notif_id = agent_notif_id;
        }
    }
    public AgentModel getAgent() {
        return agent;
    }

    public void setAgent(AgentModel agent) {
        this.agent = agent;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }


    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSms_code() {
        return sms_code;
    }

    public void setSms_code(String sms_code) {
        this.sms_code = sms_code;
    }


    private String push_notif_identifier;

    public String getPush_notif_identifier() {
        return push_notif_identifier;
    }

    public void setPush_notif_identifier(String push_notif_identifier) {
        this.push_notif_identifier = push_notif_identifier;
    }
}
