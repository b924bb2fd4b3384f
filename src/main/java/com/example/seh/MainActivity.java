/*
 * Hosts the tabbed home screen: a pager filled by MainTabController's adapter, an icon indicator
 * kept in step with it, and a message handler registered with TCPClient. After creation it either
 * runs Init at once or waits for data recovery, whose completion calls Init through the handler.
 * Init may offer a version update and then reopens an unfinished practice or exam session stored
 * in SQLite. The back key needs two presses within two seconds to end the process, and runtime
 * permission results are shown as toasts.
 */
package com.example.seh;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.example.seh.adapter.MainTabPagerAdapter;
import com.example.seh.controller.MainTabController;
import com.example.seh.dialog.VersionUpdateDialog;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.RuntimePermissionManager;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.StatusBarUtils;
import com.example.seh.widget.IconPageIndicator;
import com.example.seh.widget.SEHViewPager;

public class MainActivity extends BaseActivity implements RuntimePermissionManager.RequestCallback{
	private String strLoginUserName=null;
	private String strLoginPasswd=null;
	private String strLoginPlatform=null;
	private String strLoginPlatformID=null;
	private MainActivity mContext=null;
	private MainTabController mtc;
	private SEHViewPager main_tab_pager;
	private IconPageIndicator main_tab_icon_indicator;
	private MainTabPagerAdapter mtpa;
	
	private boolean bCheckNewVersion=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		StatusBarUtils.setWindowStatusBarColor(this,Color.rgb(55, 188, 193));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		mContext=this;
		
		// The starting intent must carry extras; the login fields are read here, while NewVersion
		// and RecoverData steer the startup path below.
		strLoginUserName= getIntent().getExtras().getString("username");
		strLoginPasswd= getIntent().getExtras().getString("passwd");
		strLoginPlatform= getIntent().getExtras().getString("platform");
		strLoginPlatformID= getIntent().getExtras().getString("platformid");
		bCheckNewVersion = getIntent().getExtras().getBoolean("NewVersion");
		boolean bRecoverData = getIntent().getExtras().getBoolean("RecoverData");
		ConfigLocal.getInstance(this);
		mtc = new MainTabController(this);
		main_tab_pager = findViewById(R.id.main_tab_pager);
		main_tab_icon_indicator = findViewById(R.id.main_tab_icon_indicator);
		mtpa = mtc.getPagerAdapter(this.getSupportFragmentManager());
		main_tab_pager.setAdapter(mtpa);

		main_tab_icon_indicator.setViewPager(main_tab_pager);

		// A missing or negative "page" extra falls back to the first tab.
		int nPage = getIntent().getIntExtra("page", -1);
		if (nPage < 0) {
			// 默认显示第一个页卡
			switchPage(0);
		} else {
			 // 显示用户传递过来的页卡下标
			switchPage(nPage);
		}
		// Connection events from TCPClient go to mHandler, which also receives the
		// recovery-finished callback.
		TCPClient.getInstance().SetConnectHandler(this,mHandler);
		// With recovery pending, Init is deferred until the handler's OnRecoverDataFinish runs.
		if (bRecoverData) {
			// 等待数据恢复完成后，再进行主界面的初始化操作
			mHandler.ShowWaitRecoverDataActivity(mContext);
		} else {
			Init();
		}
	}
	private void Init()
	{
		// The update dialog appears only when the NewVersion extra is set and ManageUserInfo
		// allows version checks.
		if( bCheckNewVersion && ManageUserInfo.getInstance(this).IsCheckVersion() )
			VersionUpdateDialog.UpdateVersion(mContext, true);
		LoadExamInfo();
	}
	/**
	 * The stored session is deleted and nothing opens when it cannot be loaded, has status 2, or,
	 * unless its status is 1, was last updated 60 or more minutes ago; nUpdateTime is compared in
	 * whole minutes since the epoch. For example, with nUpdateTime 1000 and the current minute
	 * 1060 the difference is 60, so a status-0 session is dropped, while a status-1 session is
	 * kept at any age.
	 */
	private void LoadExamInfo()
	{
	    //==需要判断当前APP是否可以进考试界面==
	    //由答题开始进入 nStatus==0
	    //由答题页面进入 nStatus==1
	    //考试结束       nStatus==2
	    
	    if( !SEHSQLiteOpenHelper.getInstance(this).LoadExamInfo() || SEHSQLiteOpenHelper.getInstance(this).stExamInfo==null || SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nStatus==2 
	            || (SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nStatus!=1 
	            && System.currentTimeMillis() / 60000 - SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nUpdateTime >= 60 ) )
        {
	        SEHSQLiteOpenHelper.getInstance(this).DeleteExamInfo();
            return;
        }
	    
	    Intent comIntent=null;
	    // Every branch passes attribute, model, subject type and "from"; the keys after them
	    // depend on the mode, with nParam1 and nParam2 sent as id, topictype or examrecord_id. A
	    // model not listed leaves comIntent null, so nothing opens and the record is kept.
	    switch(SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel)
	    {
	    case 0://顺序练习
	        comIntent=new Intent(this,TopicActivity.class);
            comIntent.putExtra("attribute", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nAttribute);
            comIntent.putExtra("model", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel);
            comIntent.putExtra("subjecttype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nSubjectType);
            comIntent.putExtra("from", "Main");
            
            comIntent.putExtra("id",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam1);
	        break;
	        
	    case 1://模拟考试
	        comIntent=new Intent(this,TopicActivity.class);
            comIntent.putExtra("attribute", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nAttribute);
            comIntent.putExtra("model", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel);
            comIntent.putExtra("subjecttype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nSubjectType);
            comIntent.putExtra("from", "Main");
            
	        comIntent.putExtra("id",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam1);
	        comIntent.putExtra("examrecord_id",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam2);
	        // Mock exams are the only mode that also passes a second record id and the used time.
	        comIntent.putExtra("usedtime",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nUsedTime);
	        break;
            
        case 2://随机练习
        case 3://我的错题    
        case 7://注册专享
        case 12://交通警示案例
            comIntent=new Intent(this,TopicActivity.class);
            comIntent.putExtra("attribute", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nAttribute);
            comIntent.putExtra("model", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel);
            comIntent.putExtra("subjecttype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nSubjectType);
            comIntent.putExtra("from", "Main");
            
            comIntent.putExtra("topictype",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam1);
            break;
        case 4://知识点
        case 5://专项练习
            comIntent=new Intent(this,TopicActivity.class);
            comIntent.putExtra("attribute", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nAttribute);
            comIntent.putExtra("model", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel);
            comIntent.putExtra("subjecttype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nSubjectType);
            comIntent.putExtra("from", "Main");
            
            comIntent.putExtra("id",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam1);
            comIntent.putExtra("topictype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam2);
            break;
        case 6://错题重做
            comIntent=new Intent(this,TopicActivity.class);
            comIntent.putExtra("attribute", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nAttribute);
            comIntent.putExtra("model", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel);
            comIntent.putExtra("subjecttype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nSubjectType);
            comIntent.putExtra("from", "Main");
            
            comIntent.putExtra("autoclearerrortopic", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.bAutoClearErrorTopic);
            comIntent.putExtra("id",SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam1);
            comIntent.putExtra("topictype", SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nParam2);
            break;
	    }
	    
	    if( comIntent != null ){
	        this.startActivity(comIntent);
	    }
	}

	/**
	 * The listener is added after setCurrentItem, so the initial page choice does not run the data
	 * refresh in onPageSelected; each call adds one more listener, and onCreate calls this once.
	 */
	private void switchPage(int position) {
		main_tab_pager.setCurrentItem(position);
		main_tab_pager.addOnPageChangeListener(getOnPageChangeListener());
	}
	private ViewPager.OnPageChangeListener getOnPageChangeListener(){
		return new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				main_tab_icon_indicator.setCurrentItem(position);
				
				// Tabs are told apart by their icon resource, not by position; only the personal
				// and tieba tabs reload data when selected.
				if(mtpa.getIconResId(position) == R.drawable.tab_group_personal){
					mtpa.UpdatePersonalData();
				}else if(mtpa.getIconResId(position) == R.drawable.tab_group_tieba){
					mtpa.UpdateTiebaData();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	public void toImitateExam(View view) {
		Intent intent = new Intent(this, ExamImitateActivity.class);
		startActivity(intent);
	}

    /***************************************退出APP相关 *******************************************************************************/
    private static boolean isExit = false;
    /**
     * Static, like isExit, so the double-press state belongs to the class rather than to one
     * activity instance.
     */
    private static long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super is not called; exit() chooses between the warning and quitting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {

        // A press more than 2000 ms after the last warning counts as a first press again. For
        // example, presses 1500 ms apart quit, while presses 2500 ms apart show the warning twice.
        if (System.currentTimeMillis() - exitTime > 2000) {
            isExit = false;
        }
        if (!isExit) {
            isExit = true;
            exitTime = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), "再按一次退出软考助手", Toast.LENGTH_SHORT).show();
            // Sends an empty message with what 0 to mHandler 2000 ms later.
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            // System.exit(0) ends the whole process after finishing this activity, not only this
            // screen.
            System.exit(0);
        }

    }

    /*******************************************消息处理函数*******************************************************************************/
    private SehHandler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            // These four message types are ignored here; every other code goes to SehHandler's
            // handling with this activity as context.
            switch (msg.what) {
            case MsgDefine.MSG_Resp_DownloadImage:
            case MsgDefine.MSG_Net_Disconnect:
            case MsgDefine.MSG_Net_ThreadExit:
            case MsgDefine.MSG_CheckAuthority:
            {
                // 这些消息不做处理
            }
                break;
            default:
                super.handleMessage(mContext,msg);
                break;
            }
        }
        
        @Override
        protected void OnRecoverDataFinish() {
            // Completes the startup that onCreate deferred while data recovery was running.
            Init();
        }
    };
	
	/*****************************************APP申请动态权限 *******************************************************************************/
    @Override
    public void requestSuccess() {
        // Permission request outcomes from RuntimePermissionManager only produce a toast.
        Toast.makeText(getApplication(), "申请权限成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestFailed() {
        Toast.makeText(getApplication(), "申请权限失败", Toast.LENGTH_SHORT).show();
    }
}
