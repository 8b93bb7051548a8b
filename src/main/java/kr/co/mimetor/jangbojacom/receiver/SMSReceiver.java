/*
 * Joins the body parts of an incoming SMS and takes the first run of six digits. It passes that
 * number to the MainActivity stored in the static receiverContext field, which the cast requires
 * to be a MainActivity. Nothing is passed when no six-digit run exists or the field is null.
 */
package kr.co.mimetor.jangbojacom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.mimetor.jangbojacom.MainActivity;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String body = "";
        // A long SMS arrives as several parts, and they are joined in order before searching.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body += message.getMessageBody();
        }

        String checkNum = getNumber(body);
        if (!checkNum.equals("") && MainActivity.receiverContext != null) {
            ((MainActivity) MainActivity.receiverContext).inputCheckNum(checkNum);
        }
    }
    public String getNumber(String msg) {
        String compreNum = "";
        // Any six consecutive digits match. In "code 1234567", find returns "123456".
        Pattern pattern = Pattern.compile("\\d{6}");

        // 지정한 패턴이 msg 문자열에 매칭되는지 확인
        Matcher matcher = pattern.matcher(msg);

        // 매칭된 부분만 반환
        if (matcher.find()) {
            compreNum = matcher.group(0);
        }

        return compreNum;
    }
}
