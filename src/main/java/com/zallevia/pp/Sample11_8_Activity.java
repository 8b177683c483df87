/*
 * Shows a full-screen landscape GL view and gates it behind an offer-wall prompt. onCreate sizes
 * the view from the display metrics and registers the custom offer activity and service. It then
 * asks for the remote "isOpen" parameter and the point total. The two answers come back through
 * callbacks in either order. Each callback shows the same non-cancelable prompt when isOpen is
 * true and money is at most 10.
 */
package com.zallevia.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorlador.Lorlador;
import com.lorlador.GetOnlineParamsListener;
import com.lorlador.GetTotalMoneyListener;

public class Sample11_8_Activity extends Activity implements
		GetTotalMoneyListener, GetOnlineParamsListener {
	private MySurfaceView mGLSurfaceView;
	private boolean isOpen = false;
	private long money;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置成横向
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//创建GLSurfaceView   
		mGLSurfaceView = new MySurfaceView(this);
		mGLSurfaceView.screenHeight = dm.heightPixels; //high
		mGLSurfaceView.screenWidth = dm.widthPixels; //wide
		mGLSurfaceView.ratio = mGLSurfaceView.screenWidth/ mGLSurfaceView.screenHeight;//显示屏幕长宽比
		mGLSurfaceView.requestFocus();//获取焦点
		mGLSurfaceView.setFocusableInTouchMode(true);//设置为可触控
		setContentView(mGLSurfaceView);//切换主界面     
		Lorlador.setCustomActivity("com.zallevia.dlad.JyfOfferActivity");
		Lorlador.setCustomService("com.zallevia.dlad.JyfOfferHelpService");
		Lorlador.initLorladorContext(this, "YOUR_LORLADOR_APP_ID");
		Lorlador.getOnlineParams("isOpen", this, "yes");
		Lorlador.getTotalMoney(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Constant.threadWork = true;
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Constant.threadWork = false;
		mGLSurfaceView.onPause();
	}

	@Override
	public void getTotalMoneyFailed(String message) {
	}

	@Override
	public void getTotalMoneySuccessed(String currencyName, long totalMoney) {
		// money stays 0 until this runs, so if onParamsReturn sees "yes" first, its prompt shows a
		// total of 0.
		this.money = totalMoney;
		System.out.println("TotalMoney:" + totalMoney);
		if (isOpen)
		{
			if (money <= 10)
			{
				new AlertDialog.Builder(this).setTitle("").setMessage("本软件是免费软件，但是需要下载一个应用并安装后才能使用，里面应用都是免费的，只要下载并安装一个应用这个软件终身免费，不出广告，获得积分超过100将有机会中话费，谢谢理解与配合。点击'下载更多'按钮即可下载应用。您目前的积分为："+money).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// isOpen is read again at click time; the Toast branch runs only if a
						// later "no" arrived before the click.
						if (isOpen)
							Lorlador.showOffers();
						else
							Toast.makeText(Sample11_8_Activity.this, "more",
									Toast.LENGTH_SHORT).show();
					}
				}).setCancelable(false).show();
			}
		}
	}

	@Override
	public void onParamsReturn(String value) {
		// Any value other than "yes" or "no" leaves isOpen as it was, which starts out false.
		if (value.equals("yes"))
			isOpen = true;
		else if (value.equals("no"))
			isOpen = false;
		System.out.println("isOpen:" + isOpen);
		if (isOpen)
		{
			if (money <= 10)
			{
				new AlertDialog.Builder(this).setTitle("").setMessage("本软件是免费软件，但是需要下载一个应用并安装后才能使用，里面应用都是免费的，只要下载并安装一个应用这个软件终身免费，不出广告，获得积分超过100将有机会中话费，谢谢理解与配合。点击'下载更多'按钮即可下载应用。您目前的积分为："+money).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isOpen)
							Lorlador.showOffers();
						else
							Toast.makeText(Sample11_8_Activity.this, "more",
									Toast.LENGTH_SHORT).show();
					}
				}).setCancelable(false).show();
			}
		}
	}
}
