/*
 * Searches topics by keyword and lists the matching groups. A tap on the search icon at the edit
 * box's right edge, or the keyboard's search action, sends the keyword through TCPClient and shows
 * a wait dialog. mHandler receives the JSON reply, and ParseJSON fills listems and binds it to the
 * ListView. Row 0 is a summary row with the total count, and a row tap opens TopicActivity with
 * that row's id and the same keyword.
 */
package com.example.seh;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.SimpleFontSizeAdapter;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTopicActivity extends BaseActivity {

    /**
     * Backs the list adapter one-to-one, so a list position is also an index into this list; row 0
     * is always the summary row once a result is parsed.
     */
    private List<Map<String, Object>> listems = null;
    private EditText editSearchView = null;
    public ListView listView = null;
    private Context context = null;
    /**
     * Kept after the search so a row tap can pass the keyword that produced the list.
     */
    private String strTopicKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_topic);
        context = this;
        listems = new ArrayList<>();

        editSearchView = findViewById(R.id.btn_search);
        editSearchView.setOnTouchListener(getSearchTouchListener());
        editSearchView.setOnEditorActionListener(getSearchEditorActionListener());
        listView = findViewById(R.id.list_search_result);
        listView.setOnItemClickListener(getListItemClick());
    }

    private View.OnTouchListener getSearchTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    //右侧的搜索图标
                    Drawable drawable = editSearchView.getCompoundDrawables()[2];
                    if (drawable == null) return false;

                    if(motionEvent.getAction() != MotionEvent.ACTION_UP) return false;

                    // The tap zone runs from the icon's left edge plus 30 px further left.
                    // Example: width 600, right padding 20 and icon width 48 give 502, so a
                    // release with x above 502 starts the search.
                    if(motionEvent.getX() > editSearchView.getWidth() -
                            editSearchView.getPaddingRight() -
                            drawable.getIntrinsicWidth() - 30){
                        SearchTopic();
                        // Returning true consumes the release so the EditText does not also handle
                        // it as a normal tap.
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                return false;
            }
        };
    }

    private TextView.OnEditorActionListener getSearchEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchTopic();
                }
                // Returning false leaves the action to the default editor handling even after a
                // search starts.
                return false;
            }
        };
    }

    private AdapterView.OnItemClickListener getListItemClick() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Map<String, Object> item = listems.get(position);
                Intent intent = new Intent(context, TopicActivity.class);
                intent.putExtra("model", 8);
                // Ids are stored as Integer, so the value is turned into text and parsed back; the
                // summary row passes id 0.
                intent.putExtra("id", Integer.parseInt(String.valueOf(item.get("id"))));
                intent.putExtra("topickey", strTopicKey);
                intent.putExtra("from", "Search");
                startActivity(intent);
            }
        };
    }

    private boolean SearchTopic() {
        strTopicKey = editSearchView.getText().toString();
        if (strTopicKey.isEmpty()) {
            Toast.makeText(this, "请输入需要搜索相关题目", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Keys of 1024 characters or more are refused, so at most 1023 are sent.
        if (strTopicKey.length() >= 1024) {
            Toast.makeText(this, "输入的长度不能超过1024个字符", Toast.LENGTH_SHORT).show();
            return false;
        }
        WaitHintSingleActivity.initLoginingDlg(this, "正在搜索……");//初始化进度条
        WaitHintSingleActivity.showLoginingDlg();//显示进度条
        // The adapter is detached along with clearing the list, so the view never draws rows from
        // an emptied list while the reply is pending.
        listems.clear();
        listView.setAdapter(null);
        TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_SearchTopic,
                strTopicKey.getBytes(), mHandler);
        return true;
    }

    /**
     * Only the search reply is handled; other message types fall through without action.
     */
    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_Resp_SearchTopic: {
                    WaitHintSingleActivity.closeLoginingDlg();
                    // A positive arg1 is an error: code 14 gets its own fixed message, and other
                    // codes are shown through ErrorCode.
                    if(msg.arg1 > 0){
                        if(msg.arg1 == 14){
                            Toast.makeText(context, "没有搜索相关题目", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, "向服务器搜索题目" +
                                    ErrorCode.GetErrorCodeStr(msg.arg1) + "失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Bundle bundle = msg.getData();
                        // The reply's JSON array text arrives under the bundle key "xml".
                        ParseJSON(bundle.getString("xml"));
                    }
                    break;
                }
            }
        }
    };

    private void ParseJSON(String strJSON) {
        try {
            JSONArray array = new JSONArray(strJSON);
            Map<String, Object> item = null;
            //第0个放统计信息用
            item = new HashMap<>();
            item.put("id", 0);
            item.put("name", "搜索到相关题目");
            listems.add(item);

            JSONObject jsonItem;
            int nCount = array.length();
            int nTotalCount = 0;
            for (int i = 0; i < nCount; i++) {
                jsonItem = (JSONObject) array.opt(i);

                int nItemCount = jsonItem.getInt("count");
                nTotalCount += nItemCount;
                item = new HashMap<>();
                item.put("id", jsonItem.getInt("id"));
                item.put("count", nItemCount);
                // The leading tabs indent the entries under the summary row.
                item.put("name", "\t\t\t" + jsonItem.getString("name"));

                listems.add(item);
            }

            //存放第0个统计数
            listems.get(0).put("count", nTotalCount);

            // Binds the name and count keys to the two chapter text views, each at font size 16.
            SimpleFontSizeAdapter adapter = new SimpleFontSizeAdapter(this, listems,
                    R.layout.layout_chapter_item,
                    new String[]{"name", "count"},
                    new int[]{R.id.chapter_name, R.id.chapter_count},
                    new int[]{R.id.chapter_name, R.id.chapter_count},
                    new int[]{16, 16});
            listView.setAdapter(adapter);
        }catch (JSONException e)
        {
            // A parse failure leaves any rows already added in listems, but no adapter is set, so
            // the list stays empty.
            e.printStackTrace();
        }
    }
}
