/*
 * Builds a home screen as a pull-to-refresh list whose header rows are a banner pager, a
 * department grid, a two-shortcut row and a hospital grid, followed by Strategy items. Content is
 * first drawn from the DBManager cache in onActivityCreated, then a page-1 request is posted 100
 * ms later. A startup or pull-down result rewrites all four cache tables and rebuilds every
 * header, while a pull-up result appends strategies and advances page. One DataHandler factory
 * serves all three request kinds, told apart by its first and refresh flags, and isFirst decides
 * when a progress dialog is shown. The banner auto-advances through a static ImageHandler that the
 * page-change listener pauses, resumes and keeps in step with the visible page.
 */
package com.dorderio.xbb.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.lib.http.RequestParams;
import com.android.volley.toolbox.ImageLoader;
import com.example.refreashtabview.refreash.PullToRefreshBase;
import com.example.refreashtabview.refreash.PullToRefreshListView;
import com.dorderio.xbb.ApiClient;
import com.dorderio.xbb.CustomApplication;
import com.dorderio.xbb.R;
import com.dorderio.xbb.activity.ConsultingActivity;
import com.dorderio.xbb.activity.DepartActivity;
import com.dorderio.xbb.activity.DiseaseActivity;
import com.dorderio.xbb.activity.HosActivity;
import com.dorderio.xbb.activity.InviteActivity;
import com.dorderio.xbb.activity.LoginActivity;
import com.dorderio.xbb.activity.OrderActivity;
import com.dorderio.xbb.activity.ShareActivity;
import com.dorderio.xbb.activity.StraWebActivity;
import com.dorderio.xbb.activity.WebActivity;
import com.dorderio.xbb.adapter.HomeAdapter;
import com.dorderio.xbb.adapter.HomeHosAdapter;
import com.dorderio.xbb.adapter.ImageAdapter;
import com.dorderio.xbb.db.DBManager;
import com.dorderio.xbb.dialog.NoticeDialog;
import com.dorderio.xbb.handler.CheckHandler;
import com.dorderio.xbb.handler.DataHandler;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.FirstLevel;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.ImageUrl;
import com.dorderio.xbb.model.Strategy;
import com.dorderio.xbb.util.ComTools;
import com.dorderio.xbb.util.StoreUtils;
import com.dorderio.xbb.util.XBBUtil;
import com.dorderio.xbb.widget.FixedSpeedScroller;
import com.dorderio.xbb.widget.SodukuGridView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

	private PullToRefreshListView listView;
	private TextView tvMidTitle;
	/**
	 * Number of the last strategy page merged into the list: reset to 1 by a startup or pull-down
	 * load, raised by one by each successful pull-up, and written to prefs after every success.
	 */
	private int page = 1;
	private ViewPager imagePager;
	private List<ImageUrl> baseImgs;
	private List<Strategy> strategies;
	private View placeHolderView;
	private HomeAdapter adapter;
	/**
	 * Gates the progress dialog in onStart and onFinish; onNetError clears it when it was set or
	 * the load was a pull-down, and every successful load sets it back to true.
	 */
	private boolean isFirst = true;
	private ImageView[] indicator_imgs;
	/**
	 * Drives banner auto-scrolling; it holds the fragment only weakly, so a queued message whose
	 * fragment is gone does nothing.
	 */
	private ImageHandler handler = new ImageHandler(
			new WeakReference<HomeFragment>(this));
	private List<Depart> baseDeparts;
	private View departView;
	private View hosView;
	private List<Hospital> baseHospitals;
	private List<ImageView> hosLogos;
	private List<ImageView> hosPhotos;
	private View accView;
	private View tishiView;
	private View rlList;
	private DBManager dbManager;
	/**
	 * Runs only the offline retry runnable, while dataHandler runs only the delayed startup load,
	 * so onDestroy can cancel each one by itself.
	 */
	private Handler myHandler = new Handler();
	private View baseView;
	private HomeHosAdapter homeHosAdapter;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A load still in flight when the tab closed may post this once more.
			if (!isAdded()) {
				return;
			}
			// When online it issues the same startup request, whose network error posts this
			// runnable again; while offline it checks again every 5 seconds.
			if (XBBUtil.isConnectingToInternet(getActivity())) {
				getData();
			} else {
				myHandler.postDelayed(runnable, 5000);
			}
		}
	};
	private Handler dataHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates; views are looked up later in findViews, called from onActivityCreated.
		baseView = inflater.inflate(R.layout.main_activity, container, false);
		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// dbManager must exist before initData reads the cache, and findViews must run before the
		// listeners and initData, which use listView and rlList.
		dbManager = new DBManager(getActivity());
		findViews();
		setListViewListener();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the first load, the offline polling and the banner advances once the tab is gone.
		dataHandler.removeCallbacks(dataRunnable);
		myHandler.removeCallbacks(runnable);
		handler.removeCallbacksAndMessages(null);
	}

	private void findViews() {
		tvMidTitle = (TextView) baseView.findViewById(R.id.tv_mid_title);
		tvMidTitle.setText("医路相随");
		rlList = baseView.findViewById(R.id.rl_list);
		// Inflated once and reused: it becomes a list header whenever there are no strategies and
		// is removed on each successful load.
		tishiView = LayoutInflater.from(getActivity()).inflate(
				R.layout.nutishi_layout, null);
		listView = (PullToRefreshListView) baseView
				.findViewById(R.id.page_tab_listview);
	}

	private void listViewAddHeader() {
		// A fresh banner header is built on each call, so any previous placeHolderView must
		// already be off the list.
		placeHolderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_layout, null);
		imagePager = (ViewPager) placeHolderView.findViewById(R.id.image_pager);
		// Needs imagePager to be assigned first, because the replacement scroller is installed on
		// that instance.
		controlViewPagerSpeed();
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, (int) (width / 2.07));
		imagePager.setLayoutParams(layoutParams);
		addImages();
		// Both initData and onSuccess call this before the other header builders, so the banner is
		// always the first header.
		listView.getRefreshableView().addHeaderView(placeHolderView);

	}

	private void setListViewListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows get a negative id from the list's header wrapper, so only strategy
				// rows pass, and their id is then used as the index into adapter.
				if (id >= 0) {
					Strategy strategy = (Strategy) adapter.getItem((int) id);
					Log.i("xbb_tag", "title : " + strategy.getTitle());
					String url = strategy.getUrl();
					Intent intent = new Intent(getActivity(),
							StraWebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always asks for page 1 with refresh set, so a success replaces the
				// cache and rebuilds every header.
				RequestParams params = new RequestParams();
				params.add("p", "1");
				ApiClient.getInstance().getHomeList(params,
						getDataHandler(false, true));
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				// page is raised only in onSuccess, so a failed pull-up leaves it unchanged and
				// the next pull-up asks for the same page; for example, page 3 requests p=4 and
				// becomes 4 only on success.
				params.add("p", (page + 1) + "");
				ApiClient.getInstance().getHomeList(params,
						getDataHandler(false, false));
			}

		});
	}

	private void initData() {
		// Cache first: headers and list are drawn from the stored copy of the last successful load
		// before any network call.
		this.baseImgs = dbManager.getImageUrls();
		this.baseDeparts = dbManager.getDeparts();
		this.baseHospitals = dbManager.getHospitals();
		// The banner header is added only when cached images exist; the other builders check their
		// own lists.
		if (baseImgs != null && baseImgs.size() > 0) {
			listViewAddHeader();
		}
		addDeparts();
		addOrderAcc();
		addHosT();
		strategies = dbManager.getStrategys();
		// With no strategies, the empty-list header goes after all the other headers and the
		// background turns white.
		if (strategies == null || strategies.size() == 0) {
			rlList.setBackgroundColor(Color.parseColor("#FFFFFF"));
			listView.getRefreshableView().addHeaderView(tishiView);
		} else {
			initAdapter();
		}
		// The network load runs 100 ms later through dataHandler, which lets onDestroy cancel it
		// if the tab closes first.
		dataHandler.postDelayed(dataRunnable, 100);
	}

	private Runnable dataRunnable = new Runnable() {

		@Override
		public void run() {
			getData();
		}
	};

	/**
	 * Always page 1 with first set, both for the delayed startup load and for each offline retry.
	 */
	private void getData() {
		RequestParams params = new RequestParams();
		params.add("p", "1");
		client.getHomeList(params, getDataHandler(true, false));
	}

	/**
	 * Creates HomeAdapter on first use; afterwards it hands over the current strategies list and
	 * refreshes, so the rows follow every reassignment or addAll of strategies.
	 */
	private void initAdapter() {
		if (adapter == null) {
			adapter = new HomeAdapter(getActivity(), strategies);
			listView.setAdapter(adapter);
		} else {
			adapter.setStrategies(strategies);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * first marks the startup load and its retries, and refresh marks a pull-down; both false
	 * means a pull-up that appends. Each request gets its own instance with these flags captured.
	 */
	private DataHandler getDataHandler(final boolean first,
			final boolean refresh) {
		return new DataHandler() {

			@Override
			public void onStart() {
				if (isFirst) {
					dialog.showProgressDialog();
				}
			}

			@Override
			public void onFinish() {
				// Ends the pull animation whichever way the request finished.
				listView.onRefreshComplete();
				if (isFirst) {
					dialog.dismissProgressDialog();
				}
			}

			@Override
			public void onNetError() {
				if (isFirst || refresh) {
					Toast.makeText(getActivity(), R.string.net_error,
							Toast.LENGTH_SHORT)
							.show();
					// onFinish runs next and no longer sees isFirst, so the dialog goes here.
					dialog.dismissProgressDialog();
					isFirst = false;
				}
				// Only the startup load keeps retrying; a failed pull-down or pull-up just ends
				// and leaves the list as it was.
				if (first) {
					myHandler.postDelayed(runnable, 5000);
				}
			}

			@Override
			public void onFailure(String string) {
			}

			@Override
			public void onSuccess(List<FirstLevel> firstLevels,
					List<ImageUrl> imgs, List<Strategy> strats,
					List<Depart> departs, List<Hospital> hospitals) {
				listView.onRefreshComplete();
				rlList.setBackgroundColor(Color.parseColor("#e0e0e0"));
				// Removing a header that is not attached has no effect, so this is done on every
				// success and re-added below only if the list is still empty.
				listView.getRefreshableView().removeHeaderView(tishiView);
				if (first) {
					// Old headers come off before being rebuilt, otherwise each load would stack
					// another copy. They return in the same order as in initData: banner,
					// departments, shortcuts, hospitals.
					listView.getRefreshableView()
							.removeHeaderView(hosView);
					listView.getRefreshableView()
							.removeHeaderView(departView);
					listView.getRefreshableView()
							.removeHeaderView(placeHolderView);
					listView.getRefreshableView()
							.removeHeaderView(accView);

					baseHospitals = hospitals;
					baseDeparts = departs;
					baseImgs = imgs;
					strategies = strats;
					// The cache is replaced wholesale: all four tables are cleared and refilled
					// from this response, so the next cold start shows exactly this result.
					dbManager.deleteImageUrls();
					dbManager.deleteStrategys();
					dbManager.deleteDeparts();
					dbManager.deleteHospitals();

					for (Strategy strategy : strategies) {
						dbManager.addStrategy(strategy);
					}
					for (ImageUrl imageUrl : baseImgs) {
						dbManager.addImageUrl(imageUrl);
					}
					for (Depart depart : departs) {
						dbManager.addDepart(depart);
					}
					for (Hospital hospital : hospitals) {
						dbManager.addHospital(hospital);
					}

					listViewAddHeader();
					addDeparts();
					addOrderAcc();
					addHosT();

					page = 1;
				} else if (refresh) {
					// Performs the same rebuild as the startup branch; only the flag that led here
					// differs.
					listView.getRefreshableView()
							.removeHeaderView(hosView);
					listView.getRefreshableView()
							.removeHeaderView(departView);
					listView.getRefreshableView()
							.removeHeaderView(placeHolderView);
					listView.getRefreshableView()
							.removeHeaderView(accView);

					baseHospitals = hospitals;
					baseDeparts = departs;
					baseImgs = imgs;
					strategies = strats;
					dbManager.deleteImageUrls();
					dbManager.deleteStrategys();
					dbManager.deleteDeparts();
					dbManager.deleteHospitals();

					for (Strategy strategy : strategies) {
						dbManager.addStrategy(strategy);
					}
					for (ImageUrl imageUrl : baseImgs) {
						dbManager.addImageUrl(imageUrl);
					}
					for (Depart depart : departs) {
						dbManager.addDepart(depart);
					}
					for (Hospital hospital : hospitals) {
						dbManager.addHospital(hospital);
					}

					listViewAddHeader();
					addDeparts();
					addOrderAcc();
					addHosT();

					page = 1;
				} else {
					// Appends to the list the adapter already holds; for example, page 2 plus a
					// page-3 response leaves page at 3.
					strategies.addAll(strats);
					page++;
				}
				// The stored page is written after every success, including a reset to 1.
				StoreUtils.setPage(prefs, page);
				// The check runs after the branches, so an empty result from any load kind shows
				// the empty-list header at the end of the headers.
				if (strategies == null || strategies.size() == 0) {
					rlList.setBackgroundColor(Color.parseColor("#FFFFFF"));
					listView.getRefreshableView().addHeaderView(tishiView);
				}
				initAdapter();

				// The pending-order check runs only after the startup load and only for a
				// signed-in user.
				if (first && CustomApplication.user != null) {
					client.getUp(new RequestParams(), getCheckHandler());
				}
				isFirst = true;

			}
		};
	}

	private CheckHandler getCheckHandler() {
		// Network and server failures are ignored; only a count above zero raises the notice
		// dialog.
		return new CheckHandler() {

			@Override
			public void onNetError() {
			}

			@Override
			public void onFailure(String string) {
			}

			@Override
			public void onSuccess(int check) {
				if (check > 0) {
					showCheck();
				}
			}
		};

	}

	private void addDeparts() {
		// Lays departments out four to a TableRow and adds a row to the table only when its fourth
		// cell is placed, which is why the count is padded.
		if (baseDeparts != null && baseDeparts.size() > 0) {
			departView = LayoutInflater.from(getActivity()).inflate(
					R.layout.depart_head, null);
			TableLayout tableLayout = (TableLayout) departView
					.findViewById(R.id.head_table);
			TableRow tableRow = null;
			// pad the count up to a full row of four
			int size;
			if (baseDeparts.size() % 4 == 0) {
				size = baseDeparts.size();
			} else {
				// For 6 departments: 6 % 4 = 2, so size = 6 + 4 - 2 = 8, and cells 6 and 7 become
				// blank fillers that complete the second row.
				size = baseDeparts.size() + 4 - (baseDeparts.size() % 4);
			}
			Log.i("xbb_tag", "size : " + size);
			for (int i = 0; i < size; i++) {
				if (i % 4 == 0) {
					tableRow = new TableRow(getActivity());
				}
				View v;
				if (i < baseDeparts.size()) {
					v = LayoutInflater.from(getActivity()).inflate(
							R.layout.disease_view, null);
					Depart depart = baseDeparts.get(i);
					ImageView imageView = (ImageView) v
							.findViewById(R.id.iv_depart);
					setImage(imageView, depart.getLogo(), R.drawable.depart);
					TextView textView = (TextView) v
							.findViewById(R.id.tv_de_name);
					textView.setText(depart.getName());

					v.setTag(depart);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The Depart is read from the view tag instead of being captured from
							// the loop, so one listener shape serves every cell.
							Depart depart = (Depart) v.getTag();
							Intent intent = new Intent(getActivity(),
									DiseaseActivity.class);
							intent.putExtra("disId", depart.getDiseaseId());
							startActivity(intent);
						}
					});
				} else {
					v = LayoutInflater.from(getActivity()).inflate(
							R.layout.disease_view, null);
					ImageView imageView = (ImageView) v
							.findViewById(R.id.iv_depart);
					// Filler cells only show white and get no click listener.
					imageView.setImageResource(R.color.white);
				}
				// Every cell gets weight 1, so the four cells of a row share its width equally.
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1);
				layoutParams.span = 1;
				v.setLayoutParams(layoutParams);
				tableRow.addView(v);
				if (i % 4 == 3) {
					tableLayout.addView(tableRow);
				}
			}
			listView.getRefreshableView().addHeaderView(departView);
		}
	}

	private void addOrderAcc() {
		// Added on every build, whatever the data: the first shortcut needs a signed-in user and
		// otherwise opens LoginActivity, and the second opens a fixed web page.
		accView = LayoutInflater.from(getActivity()).inflate(
				R.layout.order_acc_head, null);
		listView.getRefreshableView().addHeaderView(accView);
		View v0 = accView.findViewById(R.id.tv_v0);
		View v1 = accView.findViewById(R.id.tv_v1);
		v0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CustomApplication.user != null) {
					startActivity(new Intent(getActivity(),
							ConsultingActivity.class));
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			}
		});
		v1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("url",
						"http://www.service-host.example:62000/api/profile/peizhen");
				intent.putExtra("title", "预约陪诊");
				startActivity(intent);

			}
		});
	}

	private void addHoss() {
		// Two-per-row variant of the hospital header, padded like addDeparts: 3 hospitals give 4
		// cells, with a blank white View last.
		if (baseHospitals != null && baseHospitals.size() > 0) {
			hosLogos = new ArrayList<ImageView>();
			hosPhotos = new ArrayList<ImageView>();
			hosView = LayoutInflater.from(getActivity()).inflate(
					R.layout.home_hos_head, null);
			TableLayout tableLayout = (TableLayout) hosView
					.findViewById(R.id.head_table);
			View moreHosView = hosView.findViewById(R.id.tv_more_hos);
			moreHosView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), HosActivity.class));
				}
			});
			TableRow tableRow = null;
			int size;
			if (baseHospitals.size() % 2 == 0) {
				size = baseHospitals.size();
			} else {
				size = baseHospitals.size() + 2 - (baseHospitals.size() % 2);
			}
			for (int i = 0; i < size; i++) {
				if (i % 2 == 0) {
					tableRow = new TableRow(getActivity());
				}
				View v;
				if (i < baseHospitals.size()) {
					v = LayoutInflater.from(getActivity()).inflate(
							R.layout.hos_head_view, null);
					Hospital hospital = baseHospitals.get(i);
					ImageView imageView = (ImageView) v.findViewById(R.id.iv_hos);
					// The image URLs are also kept as tags, and the views are collected in
					// hosPhotos and hosLogos.
					imageView.setTag(hospital.getPhoto());
					hosPhotos.add(imageView);
					ImageView logo = (ImageView) v.findViewById(R.id.iv_hos_logo);
					logo.setTag(hospital.getLogo());
					hosLogos.add(logo);
					setImage(imageView, hospital.getPhoto(),
							R.drawable.hos_image);
					setImage(logo, hospital.getLogo(), R.drawable.hos_logo);
					TextView textView = (TextView) v
							.findViewById(R.id.tv_de_name);
					textView.setText(hospital.getName());

					v.setTag(hospital);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Hospital hospital = (Hospital) v.getTag();
							Intent intent = new Intent(getActivity(),
									DepartActivity.class);
							intent.putExtra("hospitalId",
									hospital.getHospitalId());
							startActivity(intent);
						}
					});
				} else {
					v = new View(getActivity());
					v.setBackgroundColor(Color.parseColor("#ffffff"));
				}

				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
						0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				int value = getResources().getDimensionPixelSize(
						R.dimen.hos_margin);
				// A left-hand cell gets a right margin and a right-hand cell gets none, which
				// leaves one gutter between the two.
				if (i % 2 == 0) {
					layoutParams.setMargins(0, value, value, 0);
				} else {
					layoutParams.setMargins(0, value, 0, 0);
				}
				v.setLayoutParams(layoutParams);
				tableRow.addView(v);
				if (i % 2 == 1) {
					tableLayout.addView(tableRow);
				}
			}
			listView.getRefreshableView().addHeaderView(hosView);
		}
	}

	private void addHosT() {
		// Builds the hospital header as a grid fed by homeHosAdapter; hosView is reassigned, so a
		// later removeHeaderView(hosView) takes this grid off.
		if (baseHospitals != null && baseHospitals.size() > 0 ) {
			hosView = LayoutInflater.from(getActivity()).inflate(R.layout.hos_grid, null);
			SodukuGridView gView = (SodukuGridView) hosView.findViewById(R.id.gview);
			gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The click id is used as the index into homeHosAdapter, and a null result
					// opens nothing.
					final Hospital hospital = (Hospital) homeHosAdapter.getItem((int) id);
					if (hospital != null) {
						Intent intent = new Intent(getActivity(),
								DepartActivity.class);
						intent.putExtra("hospitalId",
								hospital.getHospitalId());
						startActivity(intent);
					}
				}
			});
			homeHosAdapter = new HomeHosAdapter(baseHospitals, getActivity(), mQueue, mImageLoader);
			gView.setAdapter(homeHosAdapter);
			listView.getRefreshableView().addHeaderView(hosView);
		}
	}

	private void setImage(ImageView imageView, String url, int defaultImage) {
		// A local file for the URL is decoded and shown directly; otherwise Volley fetches it,
		// showing defaultImage both while loading and on error.
		if (ComTools.isFileExist(url, getActivity())) {
			Bitmap bitmap = ComTools.getBitmap2(url, getActivity(), 2);
			imageView.setImageBitmap(bitmap);
		} else {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
					defaultImage, defaultImage
					);
			mImageLoader.get(url, listener);
		}
	}

	private void showCheck() {
		// commit dismisses the dialog and opens OrderActivity, while cancel only dismisses it.
		final NoticeDialog noticeDialog = new NoticeDialog(getActivity(),
				"您有订单未处理,确定前往订单列表吗？");
		noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noticeDialog.setOnNoticeDialogListener(new NoticeDialog.OnNoticeDialogListener() {

			@Override
			public void commit() {
				noticeDialog.dismiss();
				startActivity(new Intent(getActivity(), OrderActivity.class));
			}

			@Override
			public void cancel() {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.show();
	}

	private void addImages() {
		if (baseImgs != null && baseImgs.size() > 0) {
			ArrayList<ImageView> views = new ArrayList<ImageView>();
			// With exactly two images every image gets two views, A, B, A, B, and initIndicator
			// makes four dots to match; any other count gives one view per image.
			if (baseImgs.size() == 2) {
				for (int i = 0; i < 2; i++) {
					addimg(views);
				}
			} else {
				addimg(views);
			}
			initIndicator();
			Log.i("xbb_tag", "views : " + views.size());
			imagePager.setAdapter(new ImageAdapter(views));
			imagePager.setOnPageChangeListener(new ImageOnPageChangeListener());
			// Starts auto-advancing. A repeat call from a later load does not stack advances,
			// because handling any banner message first clears pending ones.
			handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
					ImageHandler.MSG_DELAY);
		}
	}

	private void addimg(ArrayList<ImageView> views) {
		// Each view carries its ImageUrl as a tag, which the click handler reads to choose a
		// destination.
		for (ImageUrl imgUrl : baseImgs) {
			if (imgUrl != null && !imgUrl.equals("")) {
				final ImageView imageView = (ImageView) LayoutInflater.from(
						getActivity()).inflate(R.layout.image_item, null);
				setImage(imageView, imgUrl.getImg(), R.drawable.header_default_bk);
				imageView.setTag(imgUrl);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageUrl imageUrl = (ImageUrl) v.getTag();
						String alias = imageUrl.getAlias();
						// "share" and "recommend" send a signed-out user to LoginActivity; any
						// other alias, or none, opens the image's url in WebActivity.
						if (alias != null) {
							if (alias.equals("share")) {
								if (CustomApplication.user == null) {
									startActivity(new Intent(getActivity(),
											LoginActivity.class));
								} else {
									startActivity(new Intent(getActivity(),
											ShareActivity.class));
								}
							} else if (alias.equals("recommend")) {
								if (CustomApplication.user == null) {
									startActivity(new Intent(getActivity(),
											LoginActivity.class));
								} else {
									startActivity(new Intent(getActivity(),
											InviteActivity.class));
								}
							} else {
								// An image with no url does nothing when tapped.
								if (imageUrl.getUrl() == null
										|| imageUrl.getUrl().equals("")) {
									return;
								}
								Intent intent = new Intent(getActivity(),
										WebActivity.class);
								intent.putExtra("url", imageUrl.getUrl());
								intent.putExtra("title",
										imageUrl.getTitleName());
								startActivity(intent);
							}
						} else {
							if (imageUrl.getUrl() == null
									|| imageUrl.getUrl().equals("")) {
								return;
							}
							Intent intent = new Intent(getActivity(),
									WebActivity.class);
							intent.putExtra("url", imageUrl.getUrl());
							intent.putExtra("title", imageUrl.getTitleName());
							startActivity(intent);
						}
					}
				});
				views.add(imageView);
			}
		}
	}

	private void initIndicator() {
		View v = placeHolderView.findViewById(R.id.indicator);
		// The dot count follows the rule in addImages, so two images give four dots and every view
		// has its own dot.
		int size = baseImgs.size();
		if (size == 2) {
			size = size * 2;
		}

		indicator_imgs = new ImageView[size];
		for (int i = 0; i < indicator_imgs.length; i++) {
			ImageView imgView = new ImageView(getActivity());
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(
					10, 10);
			params_linear.setMargins(7, 10, 7, 10);
			imgView.setLayoutParams(params_linear);
			indicator_imgs[i] = imgView;
			if (i == 0) {
				indicator_imgs[i].setBackgroundResource(R.drawable.orange_full_circle);
			} else {
				indicator_imgs[i].setBackgroundResource(R.drawable.white_full_circle);
			}
			((ViewGroup) v).addView(indicator_imgs[i]);
		}
	}

	private void controlViewPagerSpeed() {
		try {
			// Replaces imagePager's private mScroller by reflection so page changes take 500 ms;
			// called once imagePager is set. If the field cannot be found or set, the exception is
			// caught and the default scroller stays.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					imagePager.getContext(), new AccelerateInterpolator());
			field.set(imagePager, scroller);
			scroller.setmDuration(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ImageOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:// resume auto-scrolling
				handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
						ImageHandler.MSG_DELAY);
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:// pause auto-scrolling
				// MSG_KEEP_SILENT has no work of its own; handling it clears any pending advance,
				// which pauses auto-scrolling while the user drags.
				handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Reports the selected page so ImageHandler's next advance starts from where the user
			// or pager left off.
			handler.sendMessage(Message.obtain(handler,
					ImageHandler.MSG_PAGE_CHANGED, position, 0));
			for (int i = 0; i < indicator_imgs.length; i++) {
				indicator_imgs[i]
						.setBackgroundResource(R.drawable.white_full_circle);
			}
			// The position is wrapped onto the dots: with four dots, page 5 lights dot 1.
			indicator_imgs[position % indicator_imgs.length]
					.setBackgroundResource(R.drawable.orange_full_circle);
		}

	}

	/**
	 * Message loop for the banner; it must be stopped with removeCallbacksAndMessages, as
	 * onDestroy does, because it reschedules itself.
	 */
	private static class ImageHandler extends Handler {

		protected static final int MSG_UPDATE_IMAGE = 1;
		protected static final int MSG_KEEP_SILENT = 2;
		protected static final int MSG_BREAK_SILENT = 3;
		protected static final int MSG_PAGE_CHANGED = 4;
		protected static final long MSG_DELAY = 3000;
		private int currentItem = 0;
		private WeakReference<HomeFragment> weakReference;

		protected ImageHandler(WeakReference<HomeFragment> wk) {
			weakReference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HomeFragment fragment = weakReference.get();
			if (fragment == null) {
				return;
			}
			// Clears any pending advance before every message, so at most one advance is ever
			// queued.
			if (fragment.handler.hasMessages(MSG_UPDATE_IMAGE)) {
				fragment.handler.removeMessages(MSG_UPDATE_IMAGE);
			}
			switch (msg.what) {
			case MSG_UPDATE_IMAGE:
				// Moves one page forward and queues the next advance after MSG_DELAY (3 s).
				currentItem++;
				fragment.imagePager.setCurrentItem(currentItem);
				fragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				break;
			case MSG_KEEP_SILENT:
				break;
			case MSG_BREAK_SILENT:
				fragment.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				break;
			case MSG_PAGE_CHANGED:
				// Takes the page reported by onPageSelected, so an advance after a manual swipe
				// continues from that page.
				currentItem = msg.arg1;
				break;
			}
		}
	}

	/**
	 * A list-backed PagerAdapter whose page key is the view itself, which is why isViewFromObject
	 * compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyPagerAdapter(List<View> views) {
			mListViews = views;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
