/*
 * Reuses the user agreement layout to show an About page: a fixed title, then the app name,
 * version, support mailbox and download address from string resources, one per line.
 */
package com.example.seh;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于我们：借用用户协议的布局，显示应用名称、版本、客服邮箱和下载地址。
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);

		TextView tv = findViewById(R.id.tv_title);
		tv.setText("关于我们");
		tv = findViewById(R.id.content);
		tv.setText(getString(R.string.app_name) + "\n"
				+ "版本：V" + getString(R.string.version_name) + "\n"
				+ "客服邮箱：" + getString(R.string.mailbox) + "\n"
				+ "下载地址：" + getString(R.string.appurl));
	}
}
