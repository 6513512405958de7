/*
 * Drives in-game payment through the SDK. setJavaActivity stores the host activity, creates an
 * instance whose constructor loads the recharge table from Config.SD_RECHARGE_PATH, initializes
 * the SDK and registers the instance with PayNative. Native code then sends a JSON recharge
 * request through PayNative.setRechargeMsg, which fills the goods index, user, section and order
 * fields and opens the payment dialog priced from the table.
 */
package com.ralvitro.Downjoy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;
import com.lanbera.pay.PayInterface;
import com.lanbera.pay.PayNative;
import com.lanbera.pay.PayNativeConfig;
import com.lanbera.update.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 计费入口类
 */
public class XmyPayActivity extends Activity implements PayInterface{
	
	private static Activity actInstance; //当前的Activity
	private static XmyPayActivity selfInstance;	//自身
	
	private String mOrderInfo = null;
	/**
	 * Field initializers call native code, so the native methods must be bound before any instance
	 * is created.
	 */
	private String mAppId = PayNativeConfig.getAppIDString();
	private String mAppKey = PayNativeConfig.getAppKey();
	private String mMerchantId = PayNativeConfig.getAppback2();
	private String mPaymentKey= PayNativeConfig.getAppback3();
	
	private int mGoodsIndex = 0;
	private String mUserID = "";
	private int mSectionID = 0;
	private String mOrderID = "";
	
	/**
	 * Static and shared across instances: maps an index to {value shown in the goods name, price
	 * in yuan}, filled by initMap.
	 */
	private static Map<Integer,float []> m_mapValue = new HashMap<Integer,float []>();
	
	public static Activity getActInstance()
	{
		return actInstance;
	}
	
	public static Object getJavaActivity()
	{
		Log.d("XmyPayActivity","get JavaActivity before new");
		Log.d("XmyPayActivity","get JavaActivity");
		return selfInstance;
	}
	
	public static void setJavaActivity(Activity act)
	{
		actInstance = act;
		selfInstance = new XmyPayActivity();
		// Order matters: initSDK reads actInstance, so actInstance must be assigned before the SDK
		// call.
		actInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		selfInstance.initSDK();
		PayNative.setM_interface(selfInstance);
	}
	 
	public int getGameRechage(int index)
	{
		float [] values = m_mapValue.get(index);
		if(null != values)
		{
			// An unknown index returns -1 here and -1.0f from getRMBRechage, and openPay would
			// then use these as the price and in the name.
			return (int)values[0];
		}
		else
			return -1;
	}
	
	public float getRMBRechage(int index)
	{
		float [] values = m_mapValue.get(index);
		if(null != values)
		{
			return values[1];
		}
		else
			return -1.0f;
	}
	
	public XmyPayActivity()
	{
		// 读取充值信息
		try {
			initMap();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 对现有的Map进行初始化
	public void initMap() throws IOException 
	{
		BufferedReader br = new BufferedReader(new FileReader(Config.SD_RECHARGE_PATH));
		try 
		{
			
			String line = br.readLine();			
			// Only the first line is read, with pieces split by '|'; each piece is 'a_b_c' with c
			// as the key, e.g. "60_6_1|300_30_2" maps 1 to {60,6} and 2 to {300,30}. A repeated
			// key keeps the later piece. An empty file makes readLine return null and split throw
			// NullPointerException, which the constructor's IOException handler does not catch.
			String tmpMsgPieces[] = line.split("[|]");//分割符"|"是特殊字符特殊处理
			for(int i = 0; i < tmpMsgPieces.length; i++)
			{
				String valueStr[] = tmpMsgPieces[i].split("_");
				float[] valueFloat = {Float.valueOf(valueStr[0]),Float.valueOf(valueStr[1])};
				int index = Integer.valueOf(valueStr[2]);
				m_mapValue.put(index, valueFloat);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			br.close();
		}
	}
	/**
	 * 初始化SDK
	 */
	public void initSDK() {
		Downjoy downjoy = Downjoy.getInstance(actInstance,
				mMerchantId, mAppId, "1", mAppKey);
		downjoy.showDownjoyIconAfterLogined(false);
	}
	
	
	/**
	 * 打开支付界面
	 */
	public void openPay(){

		float price  = getRMBRechage(mGoodsIndex);	// 金额，单位为元
		String gameName = "灵币" + getGameRechage(mGoodsIndex); // 商品名称
		// With mUserID "u", section 3 and order "o", cpinfo is "u,3,o"; for index 1 in the table
		// above, the price is 6.0 and the name is 灵币60.
		String cpinfo = mUserID+","+mSectionID+","+mOrderID; // 透传参数，可以在支付成功后被返回
		
		Downjoy.getInstance().openPaymentDialog(actInstance, price, gameName, cpinfo, new CallbackListener()
		{
			
			@Override
			public void onPaymentError(DownjoyError error, String message) 
			{	
				int code = error.getMErrorCode();
				String errorMessage = error.getMErrorMessage();
				Util.alert(actInstance, "支付失败:"+code+"|"+errorMessage);
			}
			
			@Override
			public void onPaymentSuccess(String result) 
			{
				Util.alert(actInstance, "订单成功");
			}

			@Override
			public void onError(Error error) 
			{
				Util.alert(actInstance, "支付错误:"+error.getMessage());
			}
		});
	}
	

	@Override
	public void setRechargeMessage(String rechargeMsg) 
	{
		JSONObject jsonMsg;
		try {
			jsonMsg = (JSONObject)new JSONTokener(rechargeMsg).nextValue();
			mGoodsIndex = jsonMsg.getInt("goodsIndex");
			mUserID = jsonMsg.getString("USERID");
			mSectionID = jsonMsg.getInt("curSection");
			mOrderID = jsonMsg.getString("OrderID");
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// openPay runs even if parsing failed, using whatever fields were set before the failure
		// or by an earlier request.
		openPay();
	}

	@Override
	public void responseMessage(String responseMsg) {
		Log.d("response",responseMsg);
		
		JSONObject jsonMsg;
		try {
			jsonMsg = (JSONObject)new JSONTokener(responseMsg).nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void startPay()
	{
	}
}
