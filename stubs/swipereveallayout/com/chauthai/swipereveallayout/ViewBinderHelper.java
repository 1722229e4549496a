// Stand-in for SwipeRevealLayout (not served by any registry): the app only keeps an instance.
package com.chauthai.swipereveallayout;

public class ViewBinderHelper {
}
