package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's layout inflates with the views its code looks up, of the classes the code casts
 * them to, and the resources the code names resolve to R.java's ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Layout, then "id Class": @id is android's, Class is in android.widget unless it starts with ".", a "+" view must have a width once laid out. */
	private static final String[][] LAYOUTS = {
		{ "activity_main", "@tabhost TabHost", "@tabs TabWidget", "@tabcontent FrameLayout", "realtabcontent FrameLayout" },
		{ "tab_indicator", "title TextView", "icon ImageView" },
		{ "home", "root LinearLayout", "iv_photo ImageView", "tv_month TextView", "tv_user TextView", "tv_last_time TextView",
			"tv_user_no TextView", "ib_back ImageButton", "ib_share .widget.actionsheet.ShareButton2", "tv_record TextView",
			"tv_record_unit TextView", "tv_fat TextView", "tv_water TextView", "tv_muscle TextView", "tv_bone TextView",
			"tv_bone_unit TextView", "tv_bmr TextView", "tv_bmi TextView", "tv_xaxis1 TextView", "tv_xaxis2 TextView",
			"tv_xaxis3 TextView", "tv_xaxis4 TextView", "iv_bmi_bar ImageView+", "fv_bmi_flag .view.BMIFlagView",
			"et_note .widget.edittext.AEditText" },
		{ "diary", "lv_diary ListView" },
		{ "diary_content", "tv_month TextView", "rl_row RelativeLayout", "tv_date TextView", "tv_time TextView", "tv_weight TextView",
			"tv_weight_unit TextView", "ll_kal LinearLayout", "tv_kal TextView", "iv_edit ImageView", "tv_person TextView",
			"tv_note TextView", "v_dummy View" },
		{ "fragment_stack", "fragment_stack FrameLayout" },
		{ "progress", "tabhost LinearLayout", "tb_category1 ToggleButton", "tb_category2 ToggleButton", "iv_category1 ImageView",
			"iv_category2 ImageView", "rl_category_1 RelativeLayout", "tv_goal TextView", "tv_goal_unit TextView",
			"tv_red_goal TextView", "tv_red_goal_unit TextView", "tv_percent TextView", "tv_date TextView", "iv_pie ImageView+",
			"rl_category_2 RelativeLayout", "rg_range RadioGroup", "rb_1w RadioButton", "rb_1m RadioButton", "rb_6m RadioButton",
			"rb_1y RadioButton", "trend_chart_horizontal_scorll_view .view.HScrollView", "trend_chart_view .view.WeightTrendChartView",
			"trend_chart_y_axix_view .view.WeightTrendChartYAixsView", "rl_target RelativeLayout" },
		{ "setting", "tabhost LinearLayout", "tb_category1 ToggleButton", "tb_category2 ToggleButton", "iv_category1 ImageView",
			"iv_category2 ImageView", "rl_category_1 RelativeLayout", "rg_unit RadioGroup", "rb_kg RadioButton", "rb_lb RadioButton",
			"btn_import Button", "tv_pair_ble TextView", "rl_pair_ble RelativeLayout", "btn_pair_ble Button",
			"btn_tele_service .widget.actionsheet.TeleHealthWheelButton", "sw_auto_upload ToggleButton", "btn_upload Button",
			"sw_demo ToggleButton", "tv_about TextView", "ll_reset LinearLayout", "btn_reset Button", "btn_demo Button",
			"rl_category_2 RelativeLayout", "iv_photo ImageView", "et_fname .widget.edittext.AEditText",
			"et_lname .widget.edittext.AEditText", "rg_gender RadioGroup", "rb_female RadioButton", "btn_user_no Button",
			"btn_age Button", "ll_height_1 LinearLayout", "btn_feet Button", "btn_inches Button", "ll_height_2 LinearLayout",
			"btn_cm Button", "btn_weight .widget.actionsheet.WeightWheelButton", "btn_bmi .widget.actionsheet.WeightWheelButton",
			"tv_goal_unit TextView", "btn_fat Button" },
		{ "actionsheet_wheel", "wv .widget.wheel.WheelView" },
		{ "note_wheel_widget_item", "tv_content TextView" },
		{ "faq_dialog", "wv_faq_content android.webkit.WebView" },
		{ "process_dialog", "progress_bar ProgressBar" },
		{ "import_record", "pb_import ProgressBar", "tv_process_description TextView", "root_layout RelativeLayout" },
		{ "upload_record", "pb_tele_health_upload ProgressBar", "tv_process_description TextView", "root_layout RelativeLayout" },
		{ "no_data", "iv ImageView", "meter ImageView" },
		{ "listview_dialog", "lv_content ListView", "btn_cancel Button" },
		{ "listview_dialog_content", "ctv_item CheckedTextView" },
		{ "fblogin", "root_layout RelativeLayout", "login_button Button" },
		{ "setting_meter", "top_button_bar_background RelativeLayout", "btn_back Button", "search_background RelativeLayout",
			"tv_meter TextView", "pb_search ProgressBar", "btn_search Button", "meter_background LinearLayout", "lv_background ListView" },
		{ "listview_content_delete", "rl_bg RelativeLayout", "btn_del Button", "tv_content TextView" },
	};

	/** Strings the code (and the classes still to come) names. */
	private static final String STRINGS = "tab_home tab_diary tab_progress tab_setting confirm android_device_not_support_bluetooth ok"
			+ " connet_to_internet setting_kg setting_lb progress_to_go other actionsheet_facebook actionsheet_email cancel yes no"
			+ " saveandleave upload_message_no_record_to_upload upload_message_url_is_empty upload_message_url_error data_upload"
			+ " upload_message_upload_successful title_import import_process_ready_to_import import_process_connecting_meter"
			+ " import_process_connect_meter_successful import_successful import_successful_no_record_to_import"
			+ " import_failed_the_meter_is_not_support_in_tdlink_library confirm_pairing_and_selected_list"
			+ " import_failed_confirm_bluetooth_turned_on search_meter_please_wait upload_message_uploading upload_message_upload_fail"
			+ " upload_message_connection_fail upload_message_no_mapping_result setting_update_new_profile meter meter_search"
			+ " meter_stop meter_add_meters meter_available_meters setting_pairing delete actionsheet_post_facebook_subject"
			+ " actionsheet_post_facebook_success actionsheet_post_facebook_fail actionsheet_device_not_config_to_send_mail app_name";

	/**
	 * Every name here must resolve as a drawable; those starting main_latest_flag must also decode
	 * as bitmaps below.
	 */
	private static final String DRAWABLES = "tab_home tab_diary tab_progress tab_setting icon_setting icon_setting_press icon_profile"
			+ " icon_profile_press icon_goal icon_goal_press icon_average icon_average_press setting_menu_general_w_line"
			+ " setting_menu_general_press icon_pen icon_write home_ws_white ic_notification_launcher ic_launcher"
			+ " main_latest_flag_gray main_latest_flag_green main_latest_flag_yellow main_latest_flag_orange main_latest_flag_red";

	/**
	 * Wrapping the application in AppTheme lets the layouts' theme attributes and the
	 * obtainStyledAttributes calls below resolve against the app's style.
	 */
	private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	/**
	 * Resources of the themed context, used for every string, plural, drawable and entry-name
	 * lookup.
	 */
	private final Resources mRes = mContext.getResources();

	/**
	 * Reads a public static int constant by name, such as R.layout.home; a missing name throws
	 * NoSuchFieldException, which names the field.
	 */
	private static int field(Class<?> type, String name) throws Exception {
		return type.getField(name).getInt(null);
	}

	@Test
	public void screensInflateAndNamedResourcesResolve() throws Exception {
		for (String[] layout : LAYOUTS) {
			// Inflated with a null parent, so the root carries no layout params until the next
			// line gives it MATCH_PARENT (-1) on both sides.
			View root = LayoutInflater.from(mContext).inflate(field(R.layout.class, layout[0]), null);
			root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			// An exact 480 by 800 measure and layout gives every view a real size, which the "+"
			// width check depends on.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			for (int i = 1; i < layout.length; i++) {
				// For example, "iv_bmi_bar ImageView+" becomes the id "iv_bmi_bar" and the class
				// "ImageView".
				String[] entry = layout[i].replace("+", "").split(" ");
				String what = layout[0] + "/" + entry[0];
				// An id such as "@tabhost" is read from android.R.id without its sign; any other
				// id comes from the app's R.id.
				int id = entry[0].startsWith("@") ? field(android.R.id.class, entry[0].substring(1)) : field(R.id.class, entry[0]);
				View view = root.findViewById(id);
				// what names both the layout and the id, so a failed lookup says which one missed.
				assertNotNull(what, view);
				// ".view.BMIFlagView" becomes com.cyrobex.tdlink.ws.view.BMIFlagView, and
				// "android.webkit.WebView" is already a full name. "View" maps to
				// android.view.View, and any other bare name, such as TextView, is taken from
				// android.widget.
				String cls = entry[1].startsWith(".") ? "com.cyrobex.tdlink.ws" + entry[1]
						: entry[1].contains(".") ? entry[1] : (entry[1].equals("View") ? "android.view." : "android.widget.") + entry[1];
				// isInstance also accepts subclasses, so a custom subclass in the layout still
				// passes for the framework class named.
				assertTrue(what + " is " + view.getClass().getName(), Class.forName(cls).isInstance(view));
				// Checked on the raw entry, because the "+" was stripped from entry.
				if (layout[i].endsWith("+")) assertTrue(what + " has no width", view.getWidth() > 0);
			}
			// Beyond ids: home starts with its back button and month hidden, setting's radio
			// groups hold their buttons at fixed positions, and progress's range group holds only
			// radio buttons.
			if (layout[0].equals("home")) {
				assertEquals(View.GONE, root.findViewById(R.id.ib_back).getVisibility());
				assertEquals(View.GONE, root.findViewById(R.id.tv_month).getVisibility());
			} else if (layout[0].equals("setting")) {
				RadioGroup unit = (RadioGroup) root.findViewById(R.id.rg_unit);
				RadioGroup gender = (RadioGroup) root.findViewById(R.id.rg_gender);
				assertEquals(R.id.rb_kg, unit.getChildAt(0).getId());
				assertEquals(R.id.rb_lb, unit.getChildAt(1).getId());
				assertEquals(R.id.rb_female, gender.getChildAt(1).getId());
			} else if (layout[0].equals("progress")) {
				RadioGroup range = (RadioGroup) root.findViewById(R.id.rg_range);
				for (int i = 0; i < range.getChildCount(); i++) assertTrue(range.getChildAt(i) instanceof RadioButton);
				// The chart scroll view must hold the trend chart as its only child, inside a
				// RelativeLayout that is also rl_target's parent.
				ViewGroup scroll = (ViewGroup) root.findViewById(R.id.trend_chart_horizontal_scorll_view);
				assertEquals(1, scroll.getChildCount());
				assertEquals(R.id.trend_chart_view, scroll.getChildAt(0).getId());
				assertTrue(scroll.getParent() instanceof RelativeLayout);
				assertEquals(scroll.getParent(), root.findViewById(R.id.rl_target).getParent());
			}
		}

		// Each listed string must exist in R.string and be non-empty.
		for (String name : STRINGS.split(" ")) assertTrue(name, mRes.getString(field(R.string.class, name)).length() > 0);
		String about = android.text.Html.fromHtml(String.format(mRes.getString(R.string.copyright), "2024", "1.2", 7)).toString();
		assertTrue(about, about.contains("2024") && about.contains("1.2") && about.contains("7") && !about.contains("<"));
		// The count is passed both as the quantity and as the format argument, so the chosen form
		// must print it, such as 3 for importing.
		assertTrue(mRes.getQuantityString(R.plurals.importing, 3, 3).contains("3"));
		assertTrue(mRes.getQuantityString(R.plurals.upload_message_upload_records, 1, 1).contains("1"));

		// the flags must be bitmaps; the others only resolve
		for (String name : DRAWABLES.split(" ")) {
			int id = field(R.drawable.class, name);
			assertNotNull(name, mRes.getDrawable(id, null));
			// BitmapFactory.decodeResource returns null for resources it cannot decode as images,
			// such as XML drawables, so this rules those out for the flags.
			if (name.startsWith("main_latest_flag")) assertNotNull(name, BitmapFactory.decodeResource(mRes, id));
		}
		// progress is loaded as a drawable and must be a frame AnimationDrawable; twinkle must
		// load as a view AlphaAnimation.
		assertTrue(mRes.getDrawable(R.anim.progress, null) instanceof AnimationDrawable);
		assertTrue(AnimationUtils.loadAnimation(mContext, R.anim.twinkle) instanceof AlphaAnimation);

		// Each dialog theme must set android:windowNoTitle to true; the false default makes a
		// missing attribute fail.
		for (int style : new int[] { R.style.Theme_FullScreenDialog, R.style.Theme_NoBorderDialog, R.style.Theme_ActionSheet }) {
			TypedArray a = mContext.obtainStyledAttributes(style, new int[] { android.R.attr.windowNoTitle });
			assertTrue(mRes.getResourceEntryName(style), a.getBoolean(0, false));
			// TypedArrays are pooled by the framework, so each is recycled after its read.
			a.recycle();
		}
		// DialogGrowBottom's enter animation must be grow_from_bottom; 0 comes back when the
		// attribute is unset.
		TypedArray anim = mContext.obtainStyledAttributes(R.style.DialogGrowBottom, new int[] { android.R.attr.windowEnterAnimation });
		assertEquals(R.anim.grow_from_bottom, anim.getResourceId(0, 0));
		anim.recycle();

		// the chart views read their attributes by index: R.styleable's order must be the attrs' ids
		for (java.lang.reflect.Field f : R.styleable.class.getFields()) {
			// Every public field of R.styleable is scanned; the int fields named like Prefix_attr
			// hold indexes into the int[] array named Prefix.
			String name = f.getName();
			// The int[] arrays themselves are skipped, as are styleables whose names do not start
			// with TrendChart.
			if (!name.startsWith("TrendChart") || f.getType() != int.class) continue;
			// For a field Prefix_attr holding 2, the array R.styleable.Prefix is read, and its
			// element 2 must be the id of an attribute whose entry name is attr.
			int[] attrs = (int[]) R.styleable.class.getField(name.substring(0, name.indexOf('_'))).get(null);
			// Splitting at the first underscore keeps any later underscores in the attribute part,
			// so an attribute name such as a_b is compared whole.
			assertEquals(name, name.substring(name.indexOf('_') + 1), mRes.getResourceEntryName(attrs[f.getInt(null)]));
		}
	}
}
