/*
 * Contract shared by both interactive web views: keyboard bridging through a dummy EditText,
 * navigation, home page, and cleanup.
 */
package de.valdario.viewneo.player.views.interactivity;

import android.widget.EditText;

public interface InteractiveView {

    void setDummyEditText(EditText dummyEditText);

    void setNavigationListener(NavigationListener listener);

    void setHomePage(String homePage);

    void goToPreviousPage();

    void goToNextPage();

    void goToHomePage();

    void cleanUp();
}
