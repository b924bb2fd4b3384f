/*
 * Splash screen that decides when to open LoginActivity. If the local config asks for the user
 * agreement, a dialog reports the user's choice back through mHandler; otherwise a timer message
 * is posted after 200 ms. Acceptance submits the policy grant to MobSDK and jumps, while refusals
 * either reshow the dialog or close the screen. Every path that proceeds goes through jump(),
 * which opens login at most once.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.seh.dialog.UserAuthorizationDialog;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.StatusBarUtils;
import com.mob.MobSDK;
import com.mob.OperationCallback;

public class WelcomeActivity extends Activity implements View.OnClickListener
{
	private static final int WELCOME_SKIP_MSG = 0;
	/**
	 * Cleared on the first jump(), so a later timer message or other trigger cannot start
	 * LoginActivity a second time.
	 */
	private boolean bShowLoginActivity = true;
	
	private WelcomeActivity wactivity = null;
	private int nSkipTime = 1;								// 倒计时
	/**
	 * Number of times the agreement dialog has been shown; passed to the dialog on each Show.
	 */
	private int nUserAuthorizationCount = 1;				// 隐私政策

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		StatusBarUtils.setWindowStatusBarColor(this,Color.rgb(66, 85, 177));
		
		wactivity = this;
		if( ConfigLocal.getInstance(this).ShowUserAgreement() )
		{
			UserAuthorizationDialog.getInstance().Show(mHandler, this, nUserAuthorizationCount);
		}
		else
		{
			mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 200);
		}	
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Jumps only if the flag is already true on entry; the first resume and any resume after
		// onPause see false and just set it.
		if (canJumpImmediately)
		{
			jumpWhenCanClick();
		}
		canJumpImmediately = true;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		canJumpImmediately = false;
	}
	
	private void jumpWhenCanClick()
	{
		if (canJumpImmediately)
		{
			jump();
		} else
		{
			canJumpImmediately = true;
		}
	}

	private View.OnClickListener GetSkipClick()
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				jump();
			}
		};
	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case MsgDefine.MSG_Timer:
				jump();
			    break;
			case MsgDefine.MSG_UserAuthorization:
				// arg1 equal to 1 is taken as acceptance; any other value counts as refusal.
				if( msg.arg1 == 1)
				{
					// Both callbacks are empty, so jump() runs at once without waiting for the
					// SDK's answer.
					MobSDK.submitPolicyGrantResult(true ,new OperationCallback<Void>() {
						@Override
						public void onComplete(Void data) {
						}

						@Override
						public void onFailure(Throwable t) {
						}
					});
					jump();
				}
				else
				{
					// With the count starting at 1, the first refusal raises it to 2 and reshows
					// the dialog; a second refusal finds 2 > 1 and finishes the activity without
					// opening login.
					if( nUserAuthorizationCount > 1 )
					{
						wactivity.finish();
					}
					else
					{
						nUserAuthorizationCount ++;
						UserAuthorizationDialog.getInstance().Show(mHandler, wactivity, nUserAuthorizationCount);
					}					
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void jump() 
	{
		if (!bShowLoginActivity )
		{
			return;
		}
		bShowLoginActivity = false;
		
		Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the login screen does not
		// return here.
		wactivity.finish();
	}	
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		default:
			break;
		}
	}
	
	public boolean canJumpImmediately = false;
	
}
