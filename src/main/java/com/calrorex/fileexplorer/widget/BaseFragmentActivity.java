/*
 * Wraps each screen in a shared layout with a title bar, a return button and a right button.
 * onCreate installs that frame and sends button clicks to the abstract onReturnClick and
 * onRightClick hooks. A subclass's later setContentView call places its own layout into the
 * content area below the bar. onCreate must run before setContentView, since the content frame is
 * found there.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvador.panfone.R;

/**
 * 通用顶层标题的Activity
 *
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private FrameLayout contentFrame;//内容区域

	private FrameLayout titleBar;//标题条区域
	private TextView titleText;//标题
	private Button returnButton;//返回按钮
	
	private Button rightButton;//右边按钮
	private FrameLayout rightButtonView;//右边按钮区域
	
	
	

	/**
	 * 更换标题标题
	 * @param resId 标题的string resource的ID
	 */
	public void setTitleText(int resId){
		// titleText stays null until onCreate has run, so a call made before then does nothing.
		if(titleText!=null){
			titleText.setText(resId);
		}
	}
	
	
	
	
	/**
	 * 点击返回按钮的操作
	 */
	protected abstract void onReturnClick();
	
	
	/**
	 * 点击右边按钮
	 */
	protected abstract void onRightClick();
	
	
	
	/**
	 * 获取右边按钮
	 */
	protected Button getRightButton(){
		return rightButton;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the super method because this class's own overrides would add into contentFrame,
		// which is still null at this point.
		super.setContentView(R.layout.common_activity_base_title);
		
		contentFrame = (FrameLayout)findViewById(R.id.content_view);
		titleBar = (FrameLayout) findViewById(R.id.common_titlebar);
		titleText = (TextView)findViewById(R.id.title_text);
		returnButton = (Button)findViewById(R.id.return_view);
		
		rightButton = (Button) findViewById(R.id.right_button);
		rightButtonView = (FrameLayout)findViewById(R.id.right_button_view);
		
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onReturnClick();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRightClick();
			}
		});
		
		
	}

	private View inflatedContent = null;

	@Override
	public void setContentView(int layoutResId) {
		// A later call detaches the earlier content and puts the new layout in its place.
		if(inflatedContent == null){
			inflatedContent = View.inflate(this, layoutResId, null);

			setContentView(inflatedContent);
		}else{
			// The earlier view is removed from its parent first, so only one subclass layout is
			// held in the frame.
			ViewGroup viewG =(ViewGroup) inflatedContent.getParent();
			viewG.removeView(inflatedContent);
			inflatedContent = View.inflate(this, layoutResId, null);
			setContentView(inflatedContent);
		}
	}

	@Override
	public void setContentView(View view) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP;
		// A top margin equal to the title height keeps the content from sitting under the title
		// bar.
		params.topMargin = (int) this.getResources().getDimension(R.dimen.common_title_height);
		// The new view goes in before the frame's last two children, so those stay drawn above it.
		// With three children, it goes in at index one, and the frame must already hold at least
		// two.
		contentFrame.addView(view, contentFrame.getChildCount() - 2, params);
		// Hides the loading view once content has been placed.
		this.findViewById(R.id.loading).setVisibility(View.GONE);
	}
}
