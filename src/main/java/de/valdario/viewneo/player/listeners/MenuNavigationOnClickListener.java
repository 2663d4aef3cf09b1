/*
 * Configures the shared navigation listener for menu tabs: button spacing and top padding come
 * from dimension resources, and selected tabs switch between the active and passive tab drawables.
 */
package de.valdario.viewneo.player.listeners;

import android.content.Context;
import android.widget.LinearLayout;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.views.FontButton;

import java.util.ArrayList;

public class MenuNavigationOnClickListener extends NavigationOnClickListener {
    private static final String TAG = MenuNavigationOnClickListener.class.getSimpleName();

    @Override
    public void setUp(Context context, ArrayList<FontButton> navigationButtons, NavigationListener listener) {
        int topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_header_navigation_bar_margin_top);
        int betweenMargin = context.getResources().getDimensionPixelSize(R.dimen.button_menu_tab_margin_start_end);
        // One params object with an end margin is shared by every button to space the tabs; the
        // top margin value is passed on as top padding.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(betweenMargin);

        super.setUp(context, navigationButtons, listener);
        super.setUpLayout(layoutParams, topMargin);
        super.setUpBackground(R.drawable.style_menu_tab_button_active, R.drawable.style_menu_tab_button_passive);
    }

}
