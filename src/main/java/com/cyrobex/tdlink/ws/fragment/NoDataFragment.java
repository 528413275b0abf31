/*
 * Shows the no-data screen with a twinkle animation that restarts at every onStart, and for the
 * en_CA and en_US locales it swaps the meter image for its white version.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cyrobex.tdlink.ws.R;

import java.util.Locale;

/**
 * 自動播放一張畫面閃爍動畫
 *
 */
public class NoDataFragment extends Fragment {
	private ImageView mImageView;
	/**
	 * Holds the view that startAnim is currently animating.
	 */
	private ImageView mAnimImageView;
	private ImageView mMeter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View noDataView = inflater.inflate(R.layout.no_data, container, false);
		findViews(noDataView);			
		//設定儀器圖示，若locale為en_CA或en_US顯示白色儀器
		Locale locale = getActivity().getResources().getConfiguration().locale;
		// The match is on the exact locale string, so en_GB or plain en keep the image given by
		// the layout.
		if(locale.toString().equals("en_CA") || locale.toString().equals("en_US")){
			mMeter.setImageResource(R.drawable.home_ws_white);
		}
		return noDataView;
	}

	public static NoDataFragment newInstance() {
		return new NoDataFragment();
	}

	private void findViews(View noDataView) {
		mImageView = (ImageView) noDataView.findViewById(R.id.iv);	
		mMeter = (ImageView) noDataView.findViewById(R.id.meter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starting the animation in onStart runs it again whenever the fragment becomes visible.
		startAnim(mImageView);
	}

	private void startAnim(ImageView imageView) {
		mAnimImageView = imageView;
		Animation am1 = AnimationUtils.loadAnimation(getActivity(), R.anim.twinkle);
		mAnimImageView.startAnimation(am1);
	}
}
