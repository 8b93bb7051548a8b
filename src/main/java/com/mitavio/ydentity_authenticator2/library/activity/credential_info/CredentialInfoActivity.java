/*
 * Lets the user pick one of several assertions passed in by the caller and hands the pick back as
 * the activity result. onCreate reads the assertion array and server URL extras, asks YA2Native
 * for each assertion's display name, user name and credential id, and looks up the credential's
 * generation time in YA2DataBase. The first assertion fills the fixed header views, and every
 * later one becomes a CredentialItem row in a ListView backed by CredentialInfoAdapter. Tapping
 * the header or a row returns that assertion under the "assertion" extra with RESULT_OK, back
 * returns RESULT_CANCELED, and missing extras return RESULT_FIRST_USER.
 */
package com.mitavio.ydentity_authenticator2.library.activity.credential_info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavio.ydentity_authenticator2.library.R;
import com.mitavio.ydentity_authenticator2.library.YA2Native;
import com.mitavio.ydentity_authenticator2.library.database.YA2DataBase;
import com.mitavio.ydentity_authenticator2.library.util.YA2Debug;

import java.util.ArrayList;

import org.spongycastle.util.encoders.Hex;

public class CredentialInfoActivity extends Activity {
    /**
     * Shared exit for the two selection paths; the transition is applied right after finish() so
     * the closing screen slides out to the left.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed(), which finishes the activity, so the
        // caller sees RESULT_CANCELED; the header's back button also routes through here.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.ya2_anim_slide_stay, R.anim.ya2_anim_slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ya2_activity_credential_info);

        final String[] assertionList = getIntent().getStringArrayExtra("assertionList");
        String serverUrl = getIntent().getStringExtra("serverUrl");
        // Both extras are required; without either one the caller gets RESULT_FIRST_USER and none
        // of the views are filled.
        if (assertionList == null || serverUrl == null) {
            setResult(RESULT_FIRST_USER);
            closeActivity();
            return;
        }

        // 각 크레덴셜 정보를 담을 어레이 생성
        // assertion마다 [표시이름/유저네임/등록일] 순으로 저장됨
        String[][] credentialInfo = new String[assertionList.length][3];

        // 각 크레덴셜 정보 세팅
        for (int i = 0 ; i < credentialInfo.length ; i++) {
            // 표시 이름, 유저네임 set
            credentialInfo[i][0] = YA2Native.YA2_GetDisplayNameFromAssertion(assertionList[i]);
            credentialInfo[i][1] = YA2Native.YA2_GetUserNameFromAssertion(assertionList[i]);

            // 등록일 set
            String credentialId = YA2Native.YA2_GetCredentialIdFromAssertion(assertionList[i]);
            // The credential id comes back as a hex string and is decoded to bytes to query the
            // stored generation time; an empty id skips the lookup and leaves the date blank.
            if (!credentialId.equals(""))
                credentialInfo[i][2] = YA2DataBase.getGenerateTime(Hex.decode(credentialId));
            else
                credentialInfo[i][2] = "";

            YA2Debug.print("assertionList["+i+"] : " + assertionList[i]);
        }

        final LinearLayout firstAssertionBtn = findViewById(R.id.firstAssertionBtn);

        // 첫 번째 assertion을 리턴할 클릭 리스너
        LinearLayout.OnClickListener assertionClickListener = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("assertion", assertionList[0]);
                setResult(Activity.RESULT_OK, intent);
                closeActivity();
            }
        };

        // background click ui change listener
        LinearLayout.OnTouchListener backgroundClickListener = new LinearLayout.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Dims the header to half opacity on press and restores it on release; returning
                // false in every case leaves the event unconsumed, so the click listener still
                // fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    firstAssertionBtn.setAlpha(0.5f);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    firstAssertionBtn.setAlpha(1f);
                else
                    return false;

                return false;
            }
        };

        // 첫 번째 assertion 클릭 리스너 등록
        firstAssertionBtn.setOnClickListener(assertionClickListener);
        firstAssertionBtn.setOnTouchListener(backgroundClickListener);

        ListView listView = (ListView) findViewById(R.id.credentialInfoListView);
        // Collects a row for every assertion after the first; a row carries only the user name and
        // generation time, while the display name appears in the header alone.
        ArrayList<CredentialItem> dataList = new ArrayList<CredentialItem>();

        // 각 assertion 정보 표시
        for (int i = 0 ; i < credentialInfo.length ; i++) {
            // Index 0 goes only to the header, so dataList holds assertions 1 to n-1 in their
            // original order, which the row click's offset relies on.
            if (i == 0) {
                // 첫 번째 assertion은 메인 정보 영역
                TextView firstAssertionDisplayName = (TextView) findViewById(R.id.firstAssertionDisplayName);
                TextView firstAssertionUserName = (TextView) findViewById(R.id.firstAssertionUserName);
                TextView firstAssertionRpId = (TextView) findViewById(R.id.firstAssertionRpId);
                TextView firstAssertionGenTime = (TextView) findViewById(R.id.firstAssertionGenTime);

                // 저장된 assertion 정보 표시
                firstAssertionDisplayName.setText(credentialInfo[i][0]);
                firstAssertionUserName.setText(credentialInfo[i][1]);
                firstAssertionRpId.setText(serverUrl);
                firstAssertionGenTime.setText(credentialInfo[i][2]);
            } else {
                // 나머지 assertion은 리스트뷰
                dataList.add(new CredentialItem(credentialInfo[i][1], credentialInfo[i][2]));
            }
        }

        // 리스트뷰 어댑터 생성
        CredentialInfoAdapter listAdapter = new CredentialInfoAdapter(CredentialInfoActivity.this, R.layout.ya2_item_credential_info, dataList);

        // 리스트뷰 등록
        listView.setAdapter(listAdapter);

        // 선택한 assertion을 리턴하는 리스너 설정
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 리스트뷰 position 0은 assertionList의 1번 인덱스에 해당

                Intent intent = new Intent();
                // Because dataList was filled starting from index 1, tapping the third row
                // (position 2) returns assertionList[3].
                intent.putExtra("assertion", assertionList[position + 1]);
                setResult(Activity.RESULT_OK, intent);
                closeActivity();
            }
        });

        // 뒤로가기 버튼 클릭 리스너
        LinearLayout backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
