/*
 * Stand-in for im.amomo.widget.tabstrip.PagerSlidingTabStrip, a tab strip library that no registry
 * serves. The served com.astuetz.PagerSlidingTabStrip does the work: setViewPager and
 * setOnPageChangeListener, the members that the app calls, are its own.
 */
package im.amomo.widget.tabstrip;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
