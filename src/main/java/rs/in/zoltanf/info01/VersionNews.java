/*
 * Supplies the app's release notes. getCurrentVersion reads the installed version code from
 * PackageManager. getAllVersionNews uses getVersionNews to collect the note of every code above a
 * starting value up to an end value, newest first. A fixed greeting is prepended only when at
 * least one note was found, so callers can treat an empty result as meaning nothing is new.
 */
package rs.in.zoltanf.info01;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/*******************************************************************
 * Release notes for the application, keyed by version code.
 *******************************************************************/
public final class VersionNews {

	public static int getCurrentVersion(Context context) {
		// Stays -1 if the package lookup throws, so callers get -1 instead of an exception.
		int currentVersionValue = -1;

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			currentVersionValue = info.versionCode;
		} catch (Exception e) {
			Log.e("Info01.VersionNews",
					"Couldn't find package information in PackageManager", e);
		}

		return currentVersionValue;
	}

	public static String getAllVersionNews(int fromThisVersion,
			int toThisVersion) {
		String allVersionNews = "";
		String tmpVersionNews;

		// Walks downward and excludes fromThisVersion itself: from 117 to 120 yields the notes for
		// 120, 119 and 118, in that order. Codes with no entry, such as 108 or 109, return an
		// empty string and are skipped. A from value that is not below the to value gives an empty
		// result.
		for (int i = toThisVersion; i > fromThisVersion; i--) {
			tmpVersionNews = VersionNews.getVersionNews(i);
			if (tmpVersionNews.length() > 0)
				allVersionNews += tmpVersionNews + "\n\n";
		}
		// The greeting is added only when some note exists, which keeps the result empty when no
		// listed version lies in the range.
		if (allVersionNews.length() > 0) {
			allVersionNews = "Poštovani korisnici,\n\n"
					+ "Molim Vas da sva pitanja vezana za nedostatak nekog od brojača (skoraš"
					+ "nji primer: internet saobraćaj MB) uputite na adresu va"
					+ "šeg operatera. Ova aplikacija samo prikazuje podatke koji se vide i na portalu operatera. "
					+ "Kada operater bude omogućio pregled nekog od brojača on će se pojaviti i u aplikaciji. Hvala na razumevanju.\n\n"
					+ "Molim Vas da podržite razvoj ove aplikacije davanjem ocene na Android Marketu. "
					+ "Autora možete kontaktirati putem opcije \"Kontaktiraj autora\" u podešavanjima aplikacije.\n\n"
					+ allVersionNews;
		}
		
		return allVersionNews;
	}

	/**
	 * Maps a version code to its note text, with the display version on the first line. Codes that
	 * are not listed, including gaps such as 102, return the empty string that getAllVersionNews
	 * filters out.
	 */
	public static final String getVersionNews(int forThisVersion) {
		String aVersionNews = "";
		switch (forThisVersion) {

		case 100:
			aVersionNews = "v2.0.0\n"
					+ "- Prva verzija aplikacije Info 01";
			break;

		case 101:
			aVersionNews = "v2.0.1\n"
					+ "- Manje ispravke aplikacije";
			break;

		case 103:
			aVersionNews = "v3.0.0\n"
					+ "- Redizajnirana aplikacija\n"
					+ "- Podrška za novije Android verzije\n"
					+ "- Widget sada podržava transparenciju (minimum Android 2.2)";
			break;

		case 104:
			aVersionNews = "v3.0.1\n"
					+ "- Dodatno podešavanje za ažuriranje podataka prilikom pokretanja aplikacije\n"
					+ "- Druge manje ispravke";
			break;

		case 105:
			aVersionNews = "v3.0.2\n"
					+ "- Manje ispravke";
			break;

		case 106:
			aVersionNews = "v3.0.3\n"
					+ "- Manje ispravke u radu aplikacije";
			break;

		case 107:
			aVersionNews = "v3.1.0\n"
					+ "- Ažuriranje aplikacije zbog prelaska na novi portal operatera\n"
					+ "- Razne ispravke i poboljšanja u radu aplikacije";
			break;

		case 110:
			aVersionNews = "v3.1.3\n"
					+ "- Dodatne ispravke i poboljšanja u radu aplikacije";
			break;

		case 111:
			aVersionNews = "v3.1.4\n"
					+ "- Dodatne ispravke u komunikaciji sa serverom";
			break;

		case 112:
			aVersionNews = "v3.1.5\n"
					+ "- Ispravka za korisnike koji dobijaju <<Not Trusted Certificate>> grešku\n"
					+ "- Dodatne ispravke u komunikaciji sa serverom zbog promena koje radi operater";
			break;

		case 113:
			aVersionNews = "v3.1.6\n"
					+ "- Manje ispravke u radu aplikacije\n"
					+ "- Widget, vert. linije između polja neće biti vidljive ako je transp. veća od 70%";
			break;

		case 114:
			aVersionNews = "v3.1.7\n"
					+ "- Manja ispravke u radu aplikacije zbog nedostatka podataka pre 3. u mesecu.";
			break;

		case 115:
			aVersionNews = "v3.1.8\n"
					+ "- Ispravke za prikaz pogrešnih vrednosti u widget-ima (potrebno je osvežiti podatke, zatim obrisati widget-e sa home stranica i ponovo ih dodati).\n"
					+ "- Druge manje ispravke u radu aplikacije.\n\n"
					+ "(Molim korisnike za strpljenje dok uspemo da otklonimo sve greške u aplikaciji zbog novog portala operatera)";
			break;

		case 116:
			aVersionNews = "v3.1.9\n"
					+ "- Razne sitnije ispravke u aplikaciji.";
			break;

		case 117:
			aVersionNews = "v3.2.0\n"
					+ "- Mogućnost promene parametara vidžeta (klikom na vidžet otvara se aplikacija, u glavnom meniju aplikacije pojaviće se opcija <<Parametri vidžeta>> ).";
			break;
			
		case 118:
			aVersionNews = "v3.2.1\n"
					+ "- Manja ispravka u radu aplikacije zbog promena na strani operatera.";
			break;
		case 119:
			aVersionNews = "v3.2.2\n"
					+ "- Manje ispravke i optimizacije u radu aplikacije.";
			break;
		case 120:
			aVersionNews = "v3.2.3\n"
					+ "- Manja ispravka u radu aplikacije zbog promena na strani operatera.";
			break;			
			
		default:
			break;
		}

		return aVersionNews;
	}

}
