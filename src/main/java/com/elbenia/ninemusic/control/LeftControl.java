/*
 * Drives the two-level menu in the left drawer: a list of root categories and, beside it, the
 * children of the chosen category, which start playback through MainControl when picked. Each list
 * is filled from the local database first and, on a miss, from a POST to the fm API, whose JSON
 * result is shown, saved and auto-selected. The chosen category and child ids are kept in
 * preferences so the constructor can restore them. EventBus delivers NetStatus events to
 * onEventMainThread between construction and close, and both network loads share one request tag.
 */
package com.elbenia.ninemusic.control;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.NetStatus;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.adapter.CategoryAdapter;
import com.elbenia.ninemusic.adapter.ChildAdapter;
import com.elbenia.ninemusic.model.Category;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftControl {

	/**
	 * Tag for log lines and for the request queue; each load cancels pending requests under this
	 * tag, so only the latest category or child request can answer.
	 */
	public static final String TAG = "LeftControl";

	private CategoryAdapter mCategoryAdater;
	private ChildAdapter mChildAdapter;
	private MainActivity mActivity;
	private ListView mCategoryListView;
	private ListView mChildListView;
	
	private View headView;
	private View footView;
	private MainControl mainControl;
	
	/**
	 * The category and child currently chosen; they decide which child list is loaded and which
	 * rows the adapters highlight.
	 */
	private Category mLastCategory;
	private Category mLastChild;
	
	public AdapterView.OnItemClickListener onCategoryItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header occupies position 0, so data rows are shifted by one: position 1 maps to
			// list index 0.
			if(view ==headView || view == footView) return;
			clickCategory(mCategoryAdater.getList().get(position - 1));
		}
	};
	
	public AdapterView.OnItemClickListener onChildItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The child list has no header or footer, so the position indexes the adapter list
			// directly.
			clickChild(mChildAdapter.getList().get(position));
		}
	};
	
	public LeftControl(MainActivity activity, MainControl mainControl) {
		mActivity = activity;
		this.mainControl = mainControl;
		// initControl must run first: initView uses the list views it looks up, and the header and
		// footer are added before setAdapter is called.
		initControl();
		initView();
		// Registration comes last, so no NetStatus event reaches onEventMainThread before the
		// adapters exist; close undoes it.
		EventBus.getDefault().register(this);
	}

	private void initControl() {
		mCategoryListView = (ListView) mActivity.findViewById(R.id.listview_category);
		mChildListView = (ListView) mActivity.findViewById(R.id.listview_child);
		headView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.indicate_head, null);
		footView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.indicate_foot, null);
		mCategoryListView.addHeaderView(headView);
		mCategoryListView.addFooterView(footView);
		mCategoryListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mChildListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	public void close() {
		EventBus.getDefault().unregister(this);
	}

	private void initView() {
		mCategoryAdater = new CategoryAdapter();
		mCategoryListView.setAdapter(mCategoryAdater);
		mCategoryListView.setOnItemClickListener(onCategoryItemClick);
		mChildListView.setOnItemClickListener(onChildItemClick);
		mChildAdapter = new ChildAdapter();
		mChildListView.setAdapter(mChildAdapter);
		mActivity.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.leftMenu();
			}
		});
		String child = PreferencesUtils.getSharePreStr("child");
		String category = PreferencesUtils.getSharePreStr("category");
		try {
			mLastCategory = MyApplication.instance().getDb().findFirst(Selector.from(Category.class).where("mId", "=", category));
			// The child must also belong to the saved category, so a child id left over from
			// another category is not restored.
			mLastChild = MyApplication.instance().getDb().findFirst(Selector.from(Category.class).where("mId", "=", child).and("parentId", "=", category));
			mCategoryAdater.setPosition(mLastCategory);
			mChildAdapter.setPosition(mLastChild);
			// Playback resumes only when a saved child row is found; a null result leaves that
			// adapter without a highlight, since setPosition ignores null.
			if(mLastChild != null) mainControl.starChild(mLastChild,false);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}

	public void onEventMainThread(NetStatus event) {
		// Categories are loaded only while the list is still empty, so repeated network status
		// events do not refetch a filled list.
		if (mCategoryAdater.getList().size() == 0) {
			loadCatergory();
		}
	}

	private void clickCategory(Category category) {
		  mLastCategory = category;
		  mCategoryAdater.setPosition(mLastCategory);
		  mCategoryAdater.notifyDataSetChanged();
		  PreferencesUtils.putSharePre("category", mLastCategory.getmId());
		  loadCatergoryChild(mLastCategory.getmId());
	}

	private void clickChild(Category category) {
		// Calls the same activity method as the close button before switching playback to the
		// picked child.
		mActivity.leftMenu();
		mLastChild = category;
		mChildAdapter.setPosition(mLastChild);
		mChildAdapter.notifyDataSetChanged();
		PreferencesUtils.putSharePre("child", mLastChild.getmId());
		mainControl.starChild(mLastChild,false);
	}
	
	
	/**
	 * 加载大类
	 */
	public void loadCatergory() {
		List<Category> list = null;
		try {
			// Root categories are those whose parentId is "root", the value analysisCatergory
			// stamps on every row it saves.
			list = MyApplication.instance().getDb().findAll(Selector.from(Category.class).where("parentId", "=", "root"));
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			mCategoryAdater.setList(list);
			mCategoryAdater.notifyDataSetChanged();
			// A restored or clicked category wins; otherwise the first row's children are shown.
			if(mLastCategory != null) {
				loadCatergoryChild(mLastCategory.getmId());
			} else {
				loadCatergoryChild(mCategoryAdater.getList().get(0).getmId());
			}
			return;
		}
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.fmservice.example/ApiHandler.php?action=fm", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null || response.length() == 0) return;
				Log.i(TAG, response);
				analysisCatergory(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, error.getMessage(), error);
				// When categories cannot be fetched, MainControl is told to play locally instead.
				mainControl.localPlay(false);
				
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "class");
				return params;
			}
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	private void analysisCatergory(String response) {
		try {
			JSONObject dataJsonObject = new JSONObject(response);
			// Any status other than "200" is dropped silently, leaving the list as it was.
			if (PreferencesUtils.isNull(dataJsonObject, "status").equals("200")) {
				String content = PreferencesUtils.isNull(dataJsonObject, "data");
				JSONArray lsArray = new JSONArray(content);
				List<Category> list = new ArrayList<Category>();
				for (int i = 0; i < lsArray.length(); i++) {
					Category category = new Category();
					category.setmId(PreferencesUtils.isNull(lsArray.getJSONObject(i), "id"));
					category.setTitle(PreferencesUtils.isNull(lsArray.getJSONObject(i), "title"));
					// The category response carries no parent, so each row is marked as root; the
					// database query in loadCatergory relies on this.
					category.setParentId("root");
					list.add(category);
				}
				try {
					mCategoryAdater.setList(list);
					mCategoryAdater.notifyDataSetChanged();
					// On a first fetch with no saved category, the first row is selected as if
					// clicked, which also saves its id and starts loading its children.
					if(mLastCategory == null && list.size() > 0) {
						mLastCategory = list.get(0);
						clickCategory(mLastCategory);
					}
					if (list.size() > 0) {
						// On a first fetch this repeats the child load that clickCategory just
						// started for the same id; because every load cancels pending requests
						// under TAG, only one answer arrives.
						loadCatergoryChild(mCategoryAdater.getList().get(0).getmId());
					}
					// The rows are shown before saveAll; once saved, later loads find them in the
					// database and skip the network.
					MyApplication.instance().getDb().saveAll(list);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载子类
	 */
	public void loadCatergoryChild(String parentId) {
		List<Category> list = null;
		try {
			list = MyApplication.instance().getDb().findAll(Selector.from(Category.class).where("parentId", "=", parentId));
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			mChildAdapter.setList(list);
			mChildAdapter.notifyDataSetChanged();
			return;
		}
		// Starting a child load drops any category or child request still pending, so after two
		// quick clicks only the latest category's children arrive.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.fmservice.example/ApiHandler.php?action=fm", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null || response.length() == 0) return;
				Log.i(TAG, response);
				analysisChild(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, error.getMessage(), error);				
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "list");
				params.put("parentId", parentId);
				params.put("page", "-1");
				return params;
			}
		};
		MyApplication.instance().addToRequestQueue(stringRequest, TAG);
	}

	private void analysisChild(String response) {
		try {
			JSONObject dataJsonObject = new JSONObject(response);
			if (PreferencesUtils.isNull(dataJsonObject, "status").equals("200")) {
				String content = PreferencesUtils.isNull(dataJsonObject, "data");
				JSONArray lsArray = new JSONArray(content);
				List<Category> list = new ArrayList<Category>();
				for (int i = 0; i < lsArray.length(); i++) {
					Category child = new Category();
					child.setmId(PreferencesUtils.isNull(lsArray.getJSONObject(i), "id"));
					child.setTitle(PreferencesUtils.isNull(lsArray.getJSONObject(i), "title"));
					child.setCount(PreferencesUtils.isNull(lsArray.getJSONObject(i), "count"));
					// Unlike categories, children keep the parentId sent by the server, which
					// loadCatergoryChild and the restore in initView query on.
					child.setParentId(PreferencesUtils.isNull(lsArray.getJSONObject(i), "parentId"));
					child.setPicWww(PreferencesUtils.isNull(lsArray.getJSONObject(i), "picWww"));
					child.setPicBox(PreferencesUtils.isNull(lsArray.getJSONObject(i), "picBox"));
					child.setPicPhone(PreferencesUtils.isNull(lsArray.getJSONObject(i), "picPhone"));
					list.add(child);
				}
				try {
					mChildAdapter.setList(list);
					mChildAdapter.notifyDataSetChanged();
					MyApplication.instance().getDb().saveAll(list);
					// With no child chosen yet, the first child is clicked automatically, which
					// saves it and starts playback through MainControl.
					if(mLastChild == null && list.size() > 0) {
						mLastChild = list.get(0);
						clickChild(mLastChild);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
