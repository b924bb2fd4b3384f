/*
 * Loads the list of past exam papers from the server, lists them, and opens a chosen paper in
 * TopicActivity. GetExamOverList shows the wait dialog and queues a TCP request whose reply comes
 * back to mHandler. On success CreateList parses the XML reply into listems and binds it to the
 * list, and also shows a banner ad when the reply's user rank is 0. A tap either prompts for VIP
 * on a locked paper or starts the paper, and a return from that screen clears the list and fetches
 * it again.
 */
package com.example.seh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExamImitateActivity extends ExamListActivity {
    public final static int EXAMOVER_ATTRIBUTE_INVALID = 0x00;
    public final static int EXAMOVER_ATTRIBUTE_SYSTEMSCORING = 0x01;//试卷是否系统评分
    /**
     * Row maps with id, name, lock, lockimg and attribute keys; the same list backs the adapter
     * and the click lookups, so positions match rows.
     */
    private List<Map<String, Object>> listems ;
    private ExamImitateActivity pthis;
    /**
     * Every reply closes the wait dialog first, on success or failure.
     */
    private Handler mHandler = new SehHandler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MsgDefine.MSG_Resp_GetExamOverList:
                    WaitHintSingleActivity.closeLoginingDlg();
                    // A non-zero arg1 is an error code; the error layout becomes visible and the
                    // list is left as it was.
                    if( 0 != msg.arg1 )
                    {
                        String strErrorCode =ErrorCode.GetErrorCodeStr(msg.arg1);
                        String strContent = "向服务器获取历年真题列表失败(" + strErrorCode + ")";
                        Toast.makeText(pthis, strContent, Toast.LENGTH_SHORT).show();
                        layoutView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        layoutView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        String strContent = msg.getData().getString("xml");
                        // The list is shown before parsing; when the XML is empty or fails to
                        // parse, no adapter is set.
                        CreateList(strContent);
                    }
                    break;
                default:
                    super.handleMessage(mContext, msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pthis = this;
        listems = new ArrayList<Map<String, Object>>();
        ((TextView)findViewById(R.id.tv_title)).setText("历年真题");
        hintErrorView.setText("获取历年真题列表失败");
        // The dialog is set up before GetExamOverList shows it.
        WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));
        GetExamOverList();
        listView.setOnItemClickListener(getListItemClick());
    }

    @Override
    boolean RefurbishData()
    {
        // Pull-to-refresh style reload; it fetches again without clearing listems first.
        GetExamOverList();
        return true;
    }

    private AdapterView.OnItemClickListener getListItemClick()
    {
        return new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = listems.get(position);
                if( null == item )
                {
                    return;
                }
                // Values are stored as Objects, so they are turned to strings before parsing.
                int nId = Integer.parseInt(String.valueOf(item.get("id")));
                int attribute= Integer.parseInt(String.valueOf(item.get("attribute")));
                // A missing lock value reads as locked, since CreateList defaults it to true.
                boolean bLock = Boolean.parseBoolean(String.valueOf(item.get("lock")));
                if( bLock )
                {
                    UpgradeAssociatorActivity.ShowDlg(context, "试题未解锁，请开通VIP会员！");
                }
                else
                {
                    Intent intent = new Intent(pthis, TopicActivity.class);
                    intent.putExtra("id", nId);
                    intent.putExtra("attribute", attribute);
                    intent.putExtra("model", 0);
                    intent.putExtra("from", "ExamImitate");
                    // Request code 1 makes onActivityResult reload the list whatever the result
                    // code.
                    startActivityForResult(intent, 1);
                }
            }
        };
    }

    private void GetExamOverList()
    {
        WaitHintSingleActivity.showLoginingDlg();
        // INVISIBLE hides the error layout while the request is in flight.
        layoutView.setVisibility(View.INVISIBLE);
        // The reply is sent back to mHandler as MSG_Resp_GetExamOverList.
        TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_GetExamOverList, null, mHandler);
    }

    private void CreateList(String strContent)
    {
        // Null or empty XML adds nothing and sets no adapter.
        if( null == strContent || strContent.isEmpty() )
        {
            return;
        }
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new ByteArrayInputStream(strContent.getBytes("UTF-8")), "UTF-8");
            // Walks every event; only start tags named item or examover are read, and next() runs
            // once per pass so no event is read twice.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    if(xmlPullParser.getName().equals("item")) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("id", CommonBase.getXMLValue(xmlPullParser, "id", -1));
                        map.put("name", CommonBase.getXMLValue(xmlPullParser, "name", ""));
                        // A missing lock field counts as locked, which also selects the lock icon.
                        boolean bLock = CommonBase.getXMLValue(xmlPullParser, "lock", true);
                        map.put("lock", bLock);
                        map.put("lockimg", bLock?R.mipmap.coach_passwd_lock:R.mipmap.apply_total_icon);
                        map.put("attribute", CommonBase.getXMLValue(xmlPullParser, "attribute", 0));
                        listems.add(map);
                    }
                    else if(xmlPullParser.getName().equals("examover"))
                    {
                        int nUserRank = CommonBase.getXMLValue(xmlPullParser, "userrank", 0);
                        // 普通用户显示广告
                        if( 0 == nUserRank ) //普通用户显示广告
                        {
                            ShowBannerAd();
                        }
                    }
                }
                xmlPullParser.next();
            }
            // The adapter is set only after the whole document parsed; any exception below skips
            // this, leaving rows added so far unbound.
            SimpleAdapter simpleAdapter = new SimpleAdapter(this, listems, R.layout.layout_text_image, new String[]{"name", "lockimg"}, new int[]{R.id.text, R.id.image});
            listView.setAdapter(simpleAdapter);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 reloads for any result; request 100 reloads only with result 1.
        if( requestCode == 1 || (requestCode == 100 && resultCode == 1) )
        {
            if( requestCode == 100 && resultCode == 1 )
            {
                AppData appData = (AppData) getApplication();
                // Flags the application-wide object so user info is read again.
                appData.g_bUpdateUserInfo = true;
            }
            // The adapter is detached and listems cleared before the refetch, so rows from the old
            // reply are not listed twice.
            listView.setAdapter(null);
            listems.clear();
            WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));
            listView.setVisibility(View.GONE);
            GetExamOverList();
        }
    }


}
