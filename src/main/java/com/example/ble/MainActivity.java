/*
 * Drives a one-screen test of an OBU module over Bluetooth. onCreate checks for a Bluetooth
 * adapter, creates one ObuInterface and wires four buttons. Each handler calls that interface
 * directly on the UI thread and writes either the result or the hex status code into the text
 * view. onResume and the Connect button ask the user to enable Bluetooth when it is off, and
 * onActivityResult closes the screen if that request is refused; onDestroy releases the
 * interface's local context.
 */
package com.example.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.recharge.ObuInterface;

import etc.obu.data.CardInformation;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ServiceStatus;

/**
 * Test screen for the OBU module: Connect toggles the link; Version, Battery and Read Card show the
 * OBU's version, battery state and card balance, or the failing status code.
 */
public class MainActivity extends Activity {

	final public static String TAG = "bleTest";	
		
	//obu模块接口实例
	private ObuInterface mObuInterface = null;
	
	Context mContext = null;
	
	/**
	 * Request code shared by both enable-Bluetooth prompts; onActivityResult switches on it to
	 * tell their answer apart from any other result.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private BluetoothAdapter mBtAdapter = null;
	
	private Button btnConnectDisconnect, btngetVer, btnReadEle, btnReadCard;
	private TextView textMessage;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState); 	
		setContentView(R.layout.main);
						
		//检测蓝牙是否可用
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();  
		// Without an adapter the activity finishes before any view or ObuInterface is set up,
		// which is why onDestroy checks mObuInterface for null.
		if (mBtAdapter == null) 		
		{
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}					
										
		btnConnectDisconnect = findViewById(R.id.btn_connect);
		btngetVer = findViewById(R.id.btn_getVer);
		btnReadEle = findViewById(R.id.btn_readEle);
		btnReadCard = findViewById(R.id.btn_readCard);
		textMessage = findViewById(R.id.textView1);
		
		//初始化obuInterface实例
		mObuInterface = new ObuInterface(this);
		// One interface instance is created per activity and shared by every button handler;
		// onDestroy releases this same instance.
		mObuInterface.initialize();
		
		btnConnectDisconnect.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {						
				if( !mBtAdapter.isEnabled())
				{					
					Log.v("BluetoothAdapter", "BluetoothAdapter.ACTION_REQUEST_ENABLE");
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					
		         	startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}else{								
					// The button label doubles as the connection state: it flips only when
					// connectDevice or disconnectDevice returns service code 0, so after a failed
					// attempt the label stays and the next click repeats the same action.
					if(btnConnectDisconnect.getText().equals("Connect")){
						//连接
						Log.v("btnConnect", "clickbtnConnect");						
						if (mObuInterface.connectDevice().getServiceCode() == 0)
							btnConnectDisconnect.setText("Disconnect");
					}else{
						
						if( mObuInterface!=null && mObuInterface.disconnectDevice().getServiceCode() == 0 )
							btnConnectDisconnect.setText("Connect");
					}								
				}								
			}
		});
				
		//读卡测试
		btnReadCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
								
				CardInformation cardInfo = new CardInformation();
				ServiceStatus  result = mObuInterface.getCardInformation(cardInfo);
				String result_str = null;
				
				// Any nonzero service code is shown in hex and the card data is ignored; on 0 the
				// balance comes from the cardInfo object that getCardInformation filled in.
				if( result.getServiceCode()!=0){
					result_str = String.format("读卡返回状态码为：0x%x",result.getServiceCode());
				}else{
					double temp_num = cardInfo.getBalance();
					// The raw balance is divided by 100 for display, so a value of 1234 shows as
					// 12.34.
					temp_num = temp_num/100;
					result_str = String.format("读卡成功，卡片余额为：" + String.valueOf(temp_num));
				}
				
				textMessage.setText( result_str );
			}
		});
		
		
		btngetVer.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				String version = mObuInterface.readVersion();
				// readVersion reports failure by returning null; the reason is then fetched
				// separately through getErrCode.
				if (version == null)
					version = String.format("读版本返回状态码为：0x%x", mObuInterface.getErrCode().getStatus());
				textMessage.setText(version);
			}
		});
				
		btnReadEle.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				DeviceInformation devInfo = mObuInterface.getDeviceInformation();
				// A null DeviceInformation means the read failed; otherwise its Battery field is
				// shown as it is.
				if (devInfo == null)
					textMessage.setText(String.format("读电量返回状态码为：0x%x", mObuInterface.getErrCode().getStatus()));
				else
					textMessage.setText(devInfo.Battery);
			}
		});
	}
					
	private void delayms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
		
	public void onDestroy() {
	  super.onDestroy();
	  // release local context objects for this activity
	  if( mObuInterface != null )
		  mObuInterface.releaseLocalContext();
	 }
	
	public void onResume() {
		  super.onResume();				  
		  // Runs on every resume, so the prompt comes back each time the user returns while
		  // Bluetooth is still off.
		  if (!mBtAdapter.isEnabled()) {
		   Log.i(TAG, "onResume - BT not enabled yet");
		   Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		   startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		  }
	 }
		
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        
		switch (requestCode)
		{
		case REQUEST_ENABLE_BT:
            // When Bluetooth is now Enabled
            if (resultCode == Activity.RESULT_OK)
            {
                Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
            }
            else
            { // RESULT_CANCELED as user refused or failed
                // Refusal or failure of the prompt ends the activity instead of leaving the test
                // screen open with Bluetooth off.
                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
           
        default:
        	 Log.e(TAG, "wrong request code");
             break;
        }
	 }
		
	private void showMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	
	public void onBackPressed() {
			// Back asks for confirmation first; only the positive button finishes the activity,
			// and the negative button has no listener, so it just dismisses the dialog.
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title)
				.setMessage(R.string.popup_message)
				.setPositiveButton(R.string.popup_yes,
				     new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						 finish();
					}
				})
				.setNegativeButton(R.string.popup_no, null).show();
		}
			
	
}
