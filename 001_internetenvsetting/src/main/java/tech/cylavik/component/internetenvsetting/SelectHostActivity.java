/*
 * Settings screen for the host manager. It shows the three cached host URLs in editable fields and
 * checks the radio button of the current environment. Save writes all three fields back and makes
 * the checked environment active, which notifies the manager's listener. Clear removes the active
 * host, and Back leaves without changes. Every path closes the screen, and all of it relies on
 * HostChangedManager.init having run.
 */
package tech.cylavik.component.internetenvsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class SelectHostActivity extends Activity {

    private ImageView backView;
    private RadioGroup rgRadioGroup;
    private RadioButton rbtnTest;
    private RadioButton rbtnWeb6;
    private RadioButton rbtnOnline;

    private EditText testHostEdit;
    private EditText web6HostEdit;
    private EditText onlineHostEdit;

    private Button saveHost;
    private Button clearHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_host);

        initView();
    }

    private void initView() {
        backView = findViewById(R.id.iv_back);
        rgRadioGroup = findViewById(R.id.rg_radio_group);
        rbtnTest = findViewById(R.id.rbtn_test);
        rbtnWeb6 = findViewById(R.id.rbtn_web_6);
        rbtnOnline = findViewById(R.id.rbtn_online);


        testHostEdit = findViewById(R.id.et_test);
        web6HostEdit = findViewById(R.id.et_web_6);
        onlineHostEdit = findViewById(R.id.et_online);

        saveHost = findViewById(R.id.btn_save);
        clearHost = findViewById(R.id.btn_clear);


        // Fields are filled from the manager's in-memory cache, not read from preferences, so they
        // show what init or the last save loaded.
        testHostEdit.setText(HostChangedManager.getInstance().getHost(HostChangedManager.Environment.TEST));
        web6HostEdit.setText(HostChangedManager.getInstance().getHost(HostChangedManager.Environment.WEB6));
        onlineHostEdit.setText(HostChangedManager.getInstance().getHost(HostChangedManager.Environment.ONLINE));
        // Every enum value has a case, so one radio button always starts checked.
        switch (HostChangedManager.getInstance().getEnvironment()) {
            case TEST:
                rbtnTest.setChecked(true);
                break;
            case WEB6:
                rbtnWeb6.setChecked(true);
                break;
            case ONLINE:
                rbtnOnline.setChecked(true);
                break;
        }

        // One listener serves all three views and branches on the clicked view's id.
        saveHost.setOnClickListener(onClicked);
        backView.setOnClickListener(onClicked);
        clearHost.setOnClickListener(onClicked);
    }

    private View.OnClickListener onClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Every save branch that goes on to save replaces this with the checked radio button's
            // environment.
            HostChangedManager.Environment environment = HostChangedManager.Environment.ONLINE;
            // The text is read on every click but only Save uses it.
            String testHost = testHostEdit.getText().toString();
            String web6Host = web6HostEdit.getText().toString();
            String onlineHost = onlineHostEdit.getText().toString();

            if (viewId == R.id.btn_save) {
                if (rgRadioGroup.getCheckedRadioButtonId() == R.id.rbtn_test) {
                    environment = HostChangedManager.Environment.TEST;
                } else if (rgRadioGroup.getCheckedRadioButtonId() == R.id.rbtn_web_6) {
                    environment = HostChangedManager.Environment.WEB6;
                } else if (rgRadioGroup.getCheckedRadioButtonId() == R.id.rbtn_online) {
                    environment = HostChangedManager.Environment.ONLINE;
                } else {
                    // No radio button checked: show a hint and stay open without saving.
                    Toast.makeText(SelectHostActivity.this, "请选择一个HOST进行保存!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Order matters. saveHost refreshes the cached URLs and only queues the writes.
                // saveTargetHost then saves the checked environment's new URL as active and
                // applies both. Example: editing the test field and checking Test makes the
                // listener receive the edited URL.
                HostChangedManager.getInstance().saveHost(testHost, web6Host, onlineHost);
                HostChangedManager.getInstance().saveTargetHost(environment);

                finish();
            } else if (viewId == R.id.btn_clear) {
                // Clearing does not call the listener and leaves the three saved host URLs
                // unchanged.
                HostChangedManager.getInstance().cleanHost();

                finish();
            } else if (viewId == R.id.iv_back) {
                finish();
            }
        }
    };
}
