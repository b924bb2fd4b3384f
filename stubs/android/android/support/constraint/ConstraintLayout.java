// Stand-in for the ConstraintLayout library's ConstraintLayout: an inflatable ViewGroup. The app only
// uses View members on it (findViewById, setId, setTag, setOnClickListener); children are laid out
// as in a FrameLayout, constraints are not supported.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

	public ConstraintLayout(Context context) {
		super(context);
	}

	public ConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
