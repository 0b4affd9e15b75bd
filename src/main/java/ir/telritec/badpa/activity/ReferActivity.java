/*
 * Lets the user send a referral message by SMS, by email or through the system share sheet. The
 * screen layout comes from InitRefer, which is given this activity. Each of the three public
 * methods builds the message the same way: one of two fixed texts, picked by whether AppmodeUtil
 * reports the "gobaba" mode, followed by the current user's cellphone number. It then hands that
 * message to another app through an intent.
 */
package ir.telritec.badpa.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import ir.telritec.badpa.init.InitRefer;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.AppmodeUtil;

public class ReferActivity extends AppCompatActivity {

    /**
     * The two texts differ only in service name and website. Each ends with a label, so the
     * appended cellphone number reads as the referral code.
     */
    private static final String SHARE_TEXT = "اگر نیاز به استفاده از پیک داشتید میتوانید از طریق نمونه اقدام کنید.\n" +
            "کافیست به وبسایت http://courier.example بروید و موقع ثبت نام  کد معرف من را وارد کنید تا اعتبار اولیه رایگان بگیرید.\n" +
            "کد معرف:";
    private static final String SHARE_TEXT_POSTMAN = "اگر نیاز به استفاده از پیک داشتید میتوانید از طریق پستمن اقدام کنید.\n" +
            "کافیست به وبسایت http://postman.post.ir بروید و موقع ثبت نام  کد معرف من را وارد کنید تا اعتبار اولیه رایگان بگیرید.\n" +
            "کد معرف:";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole layout is built in code by InitRefer instead of being inflated from an XML
        // layout resource.
        setContentView(new InitRefer(this).getView());


    }

    public void sendSms(){
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // A bare "sms:" URI opens a messaging app with no recipient filled in, leaving the user to
        // choose who receives the body.
        sendIntent.setData(Uri.parse("sms:"));
        // Any mode other than "gobaba" gets the second text.
        if (AppmodeUtil.getAppmode().equals("gobaba")){
            sendIntent.putExtra("sms_body",SHARE_TEXT + UserInstance.getUser(this).getCellphone_no());
        }else {
            sendIntent.putExtra("sms_body",SHARE_TEXT_POSTMAN + UserInstance.getUser(this).getCellphone_no());
        }
        // Only start when some messaging app can handle the intent
        if (sendIntent.resolveActivity(getPackageManager()) != null)
            startActivity(sendIntent);
    }


    public void email(){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" URI limits handlers to email apps; no recipient or
        // subject is set.
        intent.setData(Uri.parse("mailto:"));
        if (AppmodeUtil.getAppmode().equals("gobaba")){
            intent.putExtra(Intent.EXTRA_TEXT,SHARE_TEXT + UserInstance.getUser(this).getCellphone_no());
        }else {
            intent.putExtra(Intent.EXTRA_TEXT,SHARE_TEXT_POSTMAN + UserInstance.getUser(this).getCellphone_no());
        }

        // Only start when some mail app can handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }



    public void share() {

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (AppmodeUtil.getAppmode().equals("gobaba")){
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_TEXT + UserInstance.getUser(this).getCellphone_no());
        }else{
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_TEXT_POSTMAN + UserInstance.getUser(this).getCellphone_no());
        }
        // The chooser lists every app that accepts plain text, titled with the given label.
        startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری"));
    }

}
