/*
 * Callback that receives the language centered in the carousel after a page is selected.
 */
package se.brisatra.quizkampen.act.login;

import se.brisatra.quizkampen.helpers.QkLanguage;

public interface CarouselListner {

	void onItemSelcted(QkLanguage lang);

}
