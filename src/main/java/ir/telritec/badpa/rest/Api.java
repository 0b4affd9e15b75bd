/*
 * Lists the server endpoints the REST layer can call, each bound to the HTTP verb that getMethod
 * returns, so a caller picks the verb by choosing the endpoint.
 */
package ir.telritec.badpa.rest;

public enum Api {

    /**
     * Endpoints that share a resource but use different verbs, such as ADDRESS_LIST_POST and
     * ADDRESS_LIST_GET, get one constant per verb.
     */
    TOKEN(Rest.Method.PUT),
    HISTORY(Rest.Method.POST),
    PRICE(Rest.Method.POST),
    SIGN_UP(Rest.Method.POST),
    LOG_IN(Rest.Method.POST),
    VERIFY(Rest.Method.POST),
    ADDRESS_LIST_POST(Rest.Method.POST),
    ADDRESS_LIST_GET(Rest.Method.GET),
    REQUEST(Rest.Method.POST),
    CANCEL(Rest.Method.POST),
    UPDATE(Rest.Method.POST),
    COMPLAINT(Rest.Method.POST),
    USER(Rest.Method.POST),
    CASH(Rest.Method.POST),
    CALL_CENTER(Rest.Method.GET),
    VERSIONING(Rest.Method.POST),
    RATE(Rest.Method.POST),
    ORDER(Rest.Method.GET),
    TO_CREDIT(Rest.Method.PUT),
    ADDRESS_PUT(Rest.Method.PUT),
    ADDRESS_POST(Rest.Method.POST),
    SIGNATURE(Rest.Method.GET),
    ACK(Rest.Method.GET),
    VEHICLE_ICON(Rest.Method.GET);;

    private final Rest.Method method;

    Api(Rest.Method method) {

        this.method = method;

    }

    public Rest.Method getMethod() {

        return method;

    }
}
