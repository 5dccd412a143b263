/*
 * Provides a serial settings and scale-command screen. The user picks a port, baud rate and parity
 * and toggles the shared SerialPortManager connection. The buttons send CRLF-terminated AT
 * commands built from spinner positions and field text. Sent and received lines are logged in two
 * lists, numeric or W-prefixed replies update the weight display, and six step flags track the
 * reply sequence for the start-calibration and finish-calibration commands.
 */
package com.syrinor.sph.library;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SettingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ReceiveCallback, View.OnClickListener {

    private Button btn_fresh;
    private Button btn_clear;
    private TextView tv_weight;
    private Spinner sp_xieyi;
    private Button btn_xieyi;
    private Spinner sp_lvbo;
    private Button btn_lvbo;
    private Spinner sp_lingdian;
    private Button btn_lingdian;
    private Spinner sp_huoqu;
    private Button btn_huoqu;
    private Spinner sp_sulv;
    private Button btn_sulv;
    private EditText et_liangcheng;
    private EditText et_fama;
    private EditText tv_liangcheng;
    private Button btn_start_jiaozhun;
    private Spinner sp_jingdu;
    private Spinner sp_fendu;
    private EditText tv_fama;
    private Button btn_finish_jiaozhun;

    /**
     * These defaults apply until a spinner reports a selection through onItemSelected.
     */
    private int baudRate = 9600;
    private char checkBits = 'N';
    private String serialPort;
    private boolean isOpen;
    private Spinner mPathSpinner;
    private Spinner mBaudRateSpinner;
    private Spinner mCheckSpinner;
    private SerialPortFinder mSerialPortFinder;
    private Button mOpenBtn;
    /**
     * Holds the device paths shown in the path spinner, so a spinner position indexes this array
     * directly.
     */
    private String[] entryValues;

    private ListView lv_recv;
    private ListView lv_send;

    private ArrayAdapter<String> recvAdapter;
    private ArrayAdapter<String> sendAdapter;
    private Button btn_empty;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // initView must run first because initStatus reads entryValues and the spinners and
        // buttons it looks up.
        initView();
        initStatus();

        //注册串口数据监听
        SerialPortManager.getInstance().registerDataCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the manager from calling onDataReceived on this destroyed screen.
        super.onDestroy();
        //取消串口数据监听
        SerialPortManager.getInstance().unregisterDataCallback(this);
    }

    //初始化串口配置状态
    private void initStatus() {
        // Reads the manager rather than the local flag, so a screen reopened while the port stays
        // open shows the closed-port controls and the current port.
        isOpen = SerialPortManager.getInstance().isOpen();
        if (isOpen) {
            btn_fresh.setEnabled(false);
            mPathSpinner.setEnabled(false);
            mBaudRateSpinner.setEnabled(false);
            mCheckSpinner.setEnabled(false);
            mOpenBtn.setText("关闭串口");
            mOpenBtn.setTextColor(ContextCompat.getColor(this, R.color.weigh_orange));
            mOpenBtn.setBackgroundResource(R.drawable.weigh_button_style_stroke1);


            String currentPort = SerialPortManager.getInstance().getConnectedSerialPort();
            // Selects the spinner entry equal to the connected port. If the port is not in the
            // current scan, the selection is left as it was.
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(currentPort)) {
                    mPathSpinner.setSelection(i, true);
                    return;
                }
            }
        } else {
            btn_fresh.setEnabled(true);
            mPathSpinner.setEnabled(true);
            mBaudRateSpinner.setEnabled(true);
            mCheckSpinner.setEnabled(true);
            mOpenBtn.setText("打开串口");
            mOpenBtn.setTextColor(ContextCompat.getColor(this, R.color.weigh_white));
            mOpenBtn.setBackgroundResource(R.drawable.weigh_button_style_org);

        }
    }

    private void initView() {
        btn_fresh = findViewById(R.id.btn_fresh);
        btn_clear = findViewById(R.id.btn_clear);
        tv_weight = findViewById(R.id.tv_weight);
        sp_xieyi = findViewById(R.id.sp_xieyi);
        btn_xieyi = findViewById(R.id.btn_xieyi);
        sp_lvbo = findViewById(R.id.sp_lvbo);
        btn_lvbo = findViewById(R.id.btn_lvbo);
        sp_lingdian = findViewById(R.id.sp_lingdian);
        btn_lingdian = findViewById(R.id.btn_lingdian);
        sp_huoqu = findViewById(R.id.sp_huoqu);
        btn_huoqu = findViewById(R.id.btn_huoqu);
        sp_sulv = findViewById(R.id.sp_sulv);
        btn_sulv = findViewById(R.id.btn_sulv);
        et_liangcheng = findViewById(R.id.et_liangcheng);
        et_fama = findViewById(R.id.et_fama);
        tv_liangcheng = findViewById(R.id.tv_liangcheng);
        btn_start_jiaozhun = findViewById(R.id.btn_start_jiaozhun);
        sp_jingdu = findViewById(R.id.sp_jingdu);
        sp_fendu = findViewById(R.id.sp_fendu);
        tv_fama = findViewById(R.id.tv_fama);
        btn_finish_jiaozhun = findViewById(R.id.btn_finish_jiaozhun);

        btn_fresh.setOnClickListener(this);
        btn_clear.setOnClickListener(this);
        btn_xieyi.setOnClickListener(this);
        btn_lvbo.setOnClickListener(this);
        btn_lingdian.setOnClickListener(this);
        btn_huoqu.setOnClickListener(this);
        btn_sulv.setOnClickListener(this);
        btn_start_jiaozhun.setOnClickListener(this);
        btn_finish_jiaozhun.setOnClickListener(this);

        //通讯设置
        mPathSpinner = findViewById(R.id.sph_path);
        mBaudRateSpinner = findViewById(R.id.sph_baudRate);
        mCheckSpinner = findViewById(R.id.sph_check);
        mOpenBtn = findViewById(R.id.sph_openBtn);
        mOpenBtn.setOnClickListener(this);

        // Preselects position 13 of the baud spinner. baudRate changes only when onItemSelected
        // reports a position from baud_rate_arr.
        mBaudRateSpinner.setSelection(13);
        mCheckSpinner.setSelection(0);

        mPathSpinner.setOnItemSelectedListener(this);
        mBaudRateSpinner.setOnItemSelectedListener(this);
        mCheckSpinner.setOnItemSelectedListener(this);

        // The path list is scanned once here; btn_fresh rescans it and replaces the adapter.
        mSerialPortFinder = new SerialPortFinder();
        entryValues = mSerialPortFinder.getAllDevicesPath();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entryValues);
        mPathSpinner.setAdapter(adapter);

        lv_recv = findViewById(R.id.lv_recv);
        lv_send = findViewById(R.id.lv_send);

        recvAdapter = new ArrayAdapter<String>(this, R.layout.item_lv_log);
        lv_recv.setAdapter(recvAdapter);

        sendAdapter = new ArrayAdapter<String>(this, R.layout.item_lv_log);
        lv_send.setAdapter(sendAdapter);

        btn_empty = findViewById(R.id.btn_empty);
        btn_empty.setOnClickListener(this);

        // Each edit refreshes the formatted range preview.
        et_liangcheng.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLiangCheng();
            }
        });
        et_fama.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFaMa();
            }
        });
        // A precision change reformats both the range and weight previews, because both depend on
        // the number of decimal places.
        sp_jingdu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLiangCheng();
                updateFaMa();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void updateLiangCheng(){
        // The text is read as an integer count of the smallest unit and divided by 10 to the power
        // of the precision position. For example, "12345" at position 2 becomes 123.45 and is
        // shown as "123.45". At position 0, or with empty text, the raw text is shown unchanged.
        String liangcheng = et_liangcheng.getText().toString().trim();
        if (!TextUtils.isEmpty(liangcheng)){
            //精度（0：0d，1：0d.d，2：0d.dd，3：0d.ddd）
            switch (sp_jingdu.getSelectedItemPosition()){
                case 0:
                    break;
                case 1:
                    liangcheng = String.format(Locale.ENGLISH,"%.1f",Integer.parseInt(liangcheng)/10f);
                    break;
                case 2:
                    liangcheng = String.format(Locale.ENGLISH,"%.2f",Integer.parseInt(liangcheng)/100f);
                    break;
                case 3:
                    liangcheng = String.format(Locale.ENGLISH,"%.3f",Integer.parseInt(liangcheng)/1000f);
                    break;
            }
        }
        tv_liangcheng.setText(liangcheng);
    }

    private void updateFaMa(){
        // Uses the same rule as the range preview. For example, "500" at precision position 1
        // becomes "50.0".
        String fama = et_fama.getText().toString().trim();
        if (!TextUtils.isEmpty(fama)){
            //精度（0：0d，1：0d.d，2：0d.dd，3：0d.ddd）
            switch (sp_jingdu.getSelectedItemPosition()){
                case 0:
                    break;
                case 1:
                    fama = String.format(Locale.ENGLISH,"%.1f",Integer.parseInt(fama)/10f);
                    break;
                case 2:
                    fama = String.format(Locale.ENGLISH,"%.2f",Integer.parseInt(fama)/100f);
                    break;
                case 3:
                    fama = String.format(Locale.ENGLISH,"%.3f",Integer.parseInt(fama)/1000f);
                    break;
            }
        }
        tv_fama.setText(fama);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves all three communication spinners, so the spinner's view id decides
        // which setting the position updates.
        int parentId = parent.getId();
        if (parentId == R.id.sph_path) {
            serialPort = entryValues[position];
        } else if (parentId == R.id.sph_baudRate) {
            String[] baud_rates = getResources().getStringArray(R.array.baud_rate_arr);
            baudRate = Integer.parseInt(baud_rates[position]);
        } else if (parentId == R.id.sph_check) {
            String[] check_digits = getResources().getStringArray(R.array.check_digit_arr);
            // Only the two parity labels checked here map to 'O' and 'E'; any other label gives
            // 'N'.
            if (check_digits[position].equals("奇校验")) {
                checkBits = 'O';
            } else if (check_digits[position].equals("偶校验")) {
                checkBits = 'E';
            } else {
                checkBits = 'N';
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weigh_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sph_openBtn) {
            // Closing uses this screen's flag. initStatus below then re-reads the manager and
            // refreshes the controls in both cases.
            if (isOpen) {
                SerialPortManager.getInstance().closeSerialPort();
                isOpen = false;
            } else {

                // An empty path means that the scan found no device, so nothing is opened.
                if (TextUtils.isEmpty(serialPort)) {
                    ToastUtils.showToast(this, "没有找到串口！");
                    return;
                }

                isOpen = SerialPortManager.getInstance().openSerialPort(serialPort, baudRate, checkBits);
                if (!isOpen) {
                    ToastUtils.showToast(this, "串口打开失败！");
                }
            }
            initStatus();

        } else if (id == R.id.btn_fresh) {
            //重新扫描串口
            entryValues = mSerialPortFinder.getAllDevicesPath();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entryValues);
            mPathSpinner.setAdapter(adapter);
        } else if (id == R.id.btn_clear) {
            sendData("AT+ZERO\r\n");
        } else if (id == R.id.btn_xieyi) {
            // The selected spinner position is sent as the parameter. For example, filter position
            // 2 sends "AT+FILTER=2" followed by CRLF, and the same pattern applies to the four
            // commands around it.
            sendData("AT+PRINTX="+sp_xieyi.getSelectedItemPosition()+"\r\n");
        } else if (id == R.id.btn_lvbo) {
            sendData("AT+FILTER="+sp_lvbo.getSelectedItemPosition()+"\r\n");
        } else if (id == R.id.btn_lingdian) {
            sendData("AT+OPENC="+sp_lingdian.getSelectedItemPosition()+"\r\n");
        } else if (id == R.id.btn_huoqu) {
            sendData("AT+AUTO="+sp_huoqu.getSelectedItemPosition()+"\r\n");
        } else if (id == R.id.btn_sulv) {
            sendData("AT+TIMES="+sp_sulv.getSelectedItemPosition()+"\r\n");
        } else if (id == R.id.btn_start_jiaozhun) {
            String liangcheng = et_liangcheng.getText().toString().trim();
            if (TextUtils.isEmpty(liangcheng)){
                Toast.makeText(this, "满量程不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String fama = et_fama.getText().toString().trim();
            if (TextUtils.isEmpty(fama)){
                Toast.makeText(this, "砝码值不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each value is right-justified to six characters and the spaces become zeros, so
            // "500" becomes "000500". Longer text is not cut. A range of "30000", weight "500",
            // precision 1 and division 0 gives "AT+CAL=030000,000500,1,0" with CRLF.
            liangcheng = String.format("%6s",liangcheng).replace(" ","0");
            fama = String.format("%6s",fama).replace(" ","0");
            String cmd = "AT+CAL="+liangcheng+","+fama+","+sp_jingdu.getSelectedItemPosition()+","+sp_fendu.getSelectedItemPosition()+"\r\n";
            // Flags are armed only if the command was queued. Phase one is reset to wait for its
            // first OK, and finishing stays disabled until that phase ends in OK.
            if (sendData(cmd)){
                isStep11 =true;
                isStep12 = false;
                isStep13 = false;
                isStep21 =false;
                isStep22 =false;
                isStep23 =false;
                btn_finish_jiaozhun.setEnabled(false);
            }
        } else if (id == R.id.btn_finish_jiaozhun) {
            // Arms phase two, which waits for OK, then "->", then OK or ERROR from the device.
            if (sendData("AT+CALW\r\n")){
                isStep21 =true;
                isStep22 =false;
                isStep23 =false;
            }
        } else if (id == R.id.btn_empty) {
            recvAdapter.clear();
            sendAdapter.clear();
        }
    }

    /**
     * Phase one flags track the reply to AT+CAL and phase two flags track the reply to AT+CALW.
     * Each flag means that the given reply is expected next.
     */
    private boolean isStep11,isStep12,isStep13,isStep21,isStep22,isStep23;
    private boolean sendData(String ascii) {
        // The manager's state decides, not this screen's flag, so a port opened or closed
        // elsewhere is respected.
        if (SerialPortManager.getInstance().isOpen()) {
            try {
                SerialPortManager.getInstance().sendData(ascii);
                // CR and LF are stripped for display only; the command itself is sent with them.
                sendAdapter.add("TX："+"【"+ascii.replace("\r","").replace("\n","")+"】");
                // The scroll is posted so that it runs after the list has taken in the new entry
                // and its count includes it.
                lv_send.post(new Runnable() {
                    @Override
                    public void run() {
                        //发送列表自动滚动到底部
                        lv_send.setSelection(lv_send.getCount() - 1);
                    }
                });
                // True means that the command was handed to the manager's queue, not that the
                // device answered.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            ToastUtils.showToast(this, "请先打开串口！");
            return false;
        }
    }

    @Override
    public void onDataReceived(String ascii) {
        //添加到接收列表
        recvAdapter.add("RX："+"【"+ascii+"】");
        // The scroll is posted so that it runs after the list has taken in the new entry.
        lv_recv.post(new Runnable() {
            @Override
            public void run() {
                //接收列表自动滚动到底部
                lv_recv.setSelection(lv_recv.getCount() - 1);
            }
        });

        // Replies are trimmed before they are matched, so stray spaces do not stop "OK" or a
        // number from matching.
        ascii =ascii.trim();
        if (ToolUtils.isNumber(ascii)){
            tv_weight.setText(ascii);
        }else if (ascii.startsWith("W")){
            tv_weight.setText(ToolUtils.getWeight(ascii));
        }

        //开始校准：依次等待 OK、->、OK/ERROR
        if (isStep11 && "OK".equals(ascii)){
            isStep11 =false;
            isStep12 = true;
        }

        if (isStep12 && "->".equals(ascii)){
           isStep12 =false;
           isStep13 =true;
        }
        // Phase one ends on OK by enabling the finish button, and on ERROR by keeping it disabled.
        if (isStep13 && "OK".equals(ascii)){
            isStep13 =false;
            btn_finish_jiaozhun.setEnabled(true);
        }
        if (isStep13 && "ERROR".equals(ascii)){
            isStep13 =false;
            btn_finish_jiaozhun.setEnabled(false);
        }

        //完成校准：依次等待 OK、->、OK/ERROR
        if (isStep21 && "OK".equals(ascii)){
            isStep21 =false;
            isStep22 = true;
        }

        if (isStep22 && "->".equals(ascii)){
            isStep22 =false;
            isStep23 =true;
        }

        // Phase two ends on OK by disabling the finish button because calibration is done, and on
        // ERROR by enabling it again for another attempt.
        if (isStep23 && "OK".equals(ascii)){
            isStep23 =false;
            btn_finish_jiaozhun.setEnabled(false);
        }
        if (isStep23 && "ERROR".equals(ascii)){
            isStep23 =false;
            btn_finish_jiaozhun.setEnabled(true);
        }
    }
}
