/*
 * Shows a modal list of subjects fetched from the server and reports the one the user taps. Show
 * builds the dialog and sends a request through TCPClient. The response reaches the handler, which
 * either shows a retry hint or passes the returned XML to CreateList to fill the ListView. Tapping
 * a row hands its id and name to the callback and closes the dialog. bGetSubjectList gates retries
 * and bShowDialog tracks whether the dialog is open.
 */
package com.example.seh.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.common.CommonBase;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.SehHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubjectDialog {
	/**
	 * Each row map holds "id" and "name". The adapter shows only "name", and the click listener
	 * reads both by list position.
	 */
	private List<Map<String, Object>> listems = null;//定义数据的链表
	private LinearLayout hintLinearLayout = null;
	/**
	 * True only after a failed load, which enables a retry tap on the hint. It is cleared when a
	 * request is sent, so taps while waiting are ignored.
	 */
	private boolean bGetSubjectList = false;
	private SubjectDialogCallback cb = null;
	private TextView hintTextClick = null;//点击可重新请求
	private TextView hintText = null;
	private ListView listView = null;
    private Activity activity = null;//当前调用的Activity。
    private AlertDialog dlg = null;//显示dialog的对象
    /**
     * Set in Show and cleared only by the dismiss listener; isShowDialog reports it.
     */
    private boolean bShowDialog = false;
    
    public void Show(Activity act, SubjectDialogCallback scb) {
    	activity = act;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        dlg = builder.create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown and would overwrite an earlier setContentView.
        dlg.show();//显示dialog
        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_subject);//layout文件
        cb = scb;

        listems = new ArrayList<Map<String, Object>>();//定义数据的链表
        hintLinearLayout = window.findViewById(R.id.subject_hint);
        hintText = window.findViewById(R.id.subject_hint_error);
        hintTextClick = window.findViewById(R.id.subject_hint_click);
        listView = window.findViewById(R.id.listView_subject_list);
        listView.setOnItemClickListener(getListItemClick());
        hintLinearLayout.setOnClickListener(getSubjectHintClick());
        dlg.setOnDismissListener(getDismissListener());
        bShowDialog = true;
        // The request is sent last, after the views exist, because the handler writes to these
        // views when the response arrives.
        GetSubjectList();
    }

    private View.OnClickListener getSubjectHintClick() {
    	return new View.OnClickListener() {
    		@Override
    	    public void onClick(View v) {
    			if(!bGetSubjectList) return;
    			GetSubjectList();
    		}
    	};
	}

	private void GetSubjectList() {
		bGetSubjectList = false;
        hintText.setText("正在加载科目列表, 请稍等……");
        hintTextClick.setVisibility(View.INVISIBLE);
        // The version name is the request body, encoded in the platform default charset; the
        // response is delivered to handler.
        TCPClient.getInstance().addMsgToSendList(activity.getString(R.string.serverip),
	    		  MsgDefine.MSG_Req_GetSubjectList, activity.getString(R.string.version_name).getBytes(), handler);
	}

	//handler执行的任务。
    Handler handler = new SehHandler() {
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_GetSubjectList:
				// A positive arg1 marks a failed request: the hint keeps its retry prompt and the
				// list is left untouched.
				if (msg.arg1 > 0) {
					bGetSubjectList = true;
		        	hintText.setText("获取科目列表失败");
			        hintTextClick.setVisibility(View.VISIBLE);
					return;
				}
				hintLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				Bundle data = msg.getData();
        		String value = data.getString("xml");
        		CreateList(value);
				break;
			default:
				// Other message codes go to SehHandler's two-argument handleMessage along with the
				// activity.
				super.handleMessage(activity, msg);
				break;
			}
	    }
	};
	
	/**
	 * Parses every <item> start tag into a map holding "id" (default -1) and "name" (default
	 * "未知科目"). A null or empty string leaves the list empty. A parse error drops the items read so
	 * far and shows the failure hint, from which the list can be requested again.
	 */
	private void CreateList(String xml) {
    	if (null == xml || xml.isEmpty()) return;
		XmlPullParser xmlParser = Xml.newPullParser(); //取得XmlPullParser 
		try {
			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			xmlParser.setInput(tInputStringStream, "UTF-8");
			// Walks every parser event to the end of the document. Each item start tag becomes one
			// row, and all other events are stepped over by next().
			while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equals("item")) {
					Map<String, Object> listem = new HashMap<String, Object>();
					listem.put("id", CommonBase.getXMLValue(xmlParser, "id", -1));
					listem.put("name", CommonBase.getXMLValue(xmlParser, "name", "未知科目"));
					listems.add(listem);
				}
				xmlParser.next();
			}
	        //新建适配器
	        SimpleAdapter adapter = new SimpleAdapter(activity, listems, R.layout.layout_subject_item,
	        		  new String[]{"name"}, new int[]{R.id.item_subject_name});
	        listView.setAdapter(adapter);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			listems.clear();
			bGetSubjectList = true;
			// The list was hidden or emptied, so the hint comes back with its retry prompt.
			listView.setVisibility(View.GONE);
			hintLinearLayout.setVisibility(View.VISIBLE);
			hintText.setText("获取科目列表失败");
			hintTextClick.setVisibility(View.VISIBLE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//动态加载listitem点击动作实现
    private AdapterView.OnItemClickListener getListItemClick() {
    	return new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) //参数3表示点击的是哪个item
			{
				Map<String, Object> listem = listems.get(position);
				if(null != cb) {
					// The stored object is turned into text and then parsed, so it must read as a
					// decimal integer; the default -1 gives -1.
					int nSubjectID = Integer.parseInt(String.valueOf(listem.get("id")));
					cb.OnCheckSubject(nSubjectID, String.valueOf(listem.get("name")));//设置当前选择的章节
				}
				AlertDialogCancel();
			}
    	};
    }


    //关闭窗口
    private boolean AlertDialogCancel() {
		// Returns false once dlg is cleared, so a repeat call, such as the dismiss listener after
		// a row tap, does nothing.
		if (dlg == null) return false;
    	dlg.cancel();//关闭dialog
    	dlg = null;
    	return true;
	}
    
    private DialogInterface.OnDismissListener getDismissListener() {
    	return new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Runs however the dialog closes, including a row tap or the back key, so
				// visibility is tracked here rather than in AlertDialogCancel.
				bShowDialog = false;
				AlertDialogCancel();
			}
    	};
    }
    
	public boolean isShowDialog() {
		return bShowDialog;
	}
}
