/*
 * Bridges native game code to the SDK's login, logout and exit flows, all run against the activity
 * stored by XmyPayActivity.setJavaActivity, which must be called first. Login results go back to
 * native code through loginResponse with a result code; a confirmed exit requests logout and then
 * calls exitGame.
 */
package com.lanbera.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvitro.Downjoy.XmyPayActivity;
import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;

public class loginComm {
	public static void DoExit(){
		// Dialogs must be built on the UI thread, so the whole dialog setup is posted there and
		// DoExit may be called from any thread.
		XmyPayActivity.getActInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
			   	 AlertDialog.Builder tmpExitDialog = new AlertDialog.Builder(XmyPayActivity.getActInstance()).setTitle("系统提示").setMessage("退出游戏");
			   	 // Not cancelable, so back presses or outside taps do not dismiss it; only the two
			   	 // buttons close it.
			   	 tmpExitDialog.setCancelable(false);
			   	 
			   	 tmpExitDialog.setNegativeButton("确定",
							new DialogInterface.OnClickListener() 
				 			{
				 				public void onClick(DialogInterface dialog, int which) 
				 				{ 
				 					Downjoy.getInstance().logout(XmyPayActivity.getActInstance(),  
				 			                new CallbackListener() {  
				 			                @Override  
				 			                public void onLogoutSuccess() 
				 			                {  
				 			                   
				 			                }  
				 			                @Override  
				 			                public void onError(Error error) 
				 			                {  
				 			                  
				 			                }  
				 			                
				 			                @Override  
				 			                public void onLogoutError(DownjoyError error)
				 			                {  
				 			                }  
				 			         }  
				 					); 
				 					// exitGame runs right after logout is requested, without
				 					// waiting for any of the logout callbacks, which are all
				 					// empty.
				 					loginComm.exitGame();
				 				}  
				 			});
			   	 tmpExitDialog.setNeutralButton("取消", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
					} 
				});        
			   	 tmpExitDialog.show();
			}
		});
	};
	
	public static void setting(int index){
		
	};
	public static void startLogin(int param){  
		Downjoy.getInstance().openLoginDialog(XmyPayActivity.getActInstance(), new CallbackListener() {  
			  
		    @Override  
		   public void onLoginSuccess(Bundle bundle) {  
			   String uid = bundle.getString("dj_mid");  
			   String token = bundle.getString("dj_token"); 
			  Util.alert(XmyPayActivity.getActInstance(),"登录"+"成功");
			  // Result code 0 marks success; the user name slot and the age are passed as an empty
			  // string and 0, and the token goes in the session slot.
			  loginResponse(0,uid,"",token,0);
		   }  
		  
		   @Override  
		   public void onError(Error error) 
		   {  
			   String desc = error.getMessage();  
			   Util.alert(XmyPayActivity.getActInstance(), ""+desc);
			   // A general error reports -2 and a login-specific error reports -1, each with empty
			   // identifiers.
			   loginResponse(-2,"","","",0);
		   }  
		  
		   @Override  
		   public void onLoginError(DownjoyError error)
		   {  
			   String desc = error.getMErrorMessage();  
			   Util.alert(XmyPayActivity.getActInstance(), ""+desc);
			   loginResponse(-1,"","","",0);
		   }  		  
		});
	};

	public static native void exitGame();
	public static native void CancelledAccount();

	public static native void loginResponse(int loginResult,String userID,String userName,String sessionID,int age);
	public static void DoCancelledAccount()
	{
		CancelledAccount();
	}
}
