/*
 * Builds the tab set for the main screen's pager. Labels and icon resources are collected in two
 * parallel lists and passed to MainTabPagerAdapter. The middle tab depends on a URL stored in
 * ConfigLocal, so the pager gets two or three tabs.
 */
package com.example.seh.controller;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.example.seh.R;
import com.example.seh.adapter.MainTabPagerAdapter;
import com.example.seh.utils.ConfigLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainTabController {
	private Activity mainActivity;
	
	public MainTabController(Activity context) {
		super();
		this.mainActivity = context;
	}

	public MainTabPagerAdapter getPagerAdapter(FragmentManager fragmentManager) {
		// Index i of the labels pairs with index i of the icons, so every add must happen to both
		// lists in the same order.
		List<Integer> imageList = new ArrayList<Integer>();
		List<String> stringListTab = new ArrayList<String>();
		stringListTab.add("练习与考试");
		imageList.add(R.drawable.tab_group_exam);

		// Added only when the URL is non-null and non-empty. The personal tab is appended after it
		// and always comes last.
		if (ConfigLocal.getInstance(mainActivity).GetTiebaURL() != null && !ConfigLocal.getInstance(mainActivity).GetTiebaURL().isEmpty()) {
			stringListTab.add("百度贴吧");
			imageList.add(R.drawable.tab_group_tieba);
		}
		stringListTab.add("个人中心");
		imageList.add(R.drawable.tab_group_personal);
		return new MainTabPagerAdapter(mainActivity, stringListTab, imageList, fragmentManager);
	}

	/////////////////////////////////////////
	// 国学要典列表入口
	public ArrayList<Map<String, Object>> getClassicsEntryList() {
		return null;
	}

	/////////////////////////////////////////
	// 检查用户是否有收藏夹数据
	public boolean checkCollectedDataExist() {
		return false;
	}

	/////////////////////////////////////////
	// 检查用户是否有错题集数据
	public boolean checkWrongDataExist() {
		return false;
	}
}
