package rs.in.zoltanf.info01.lib.commlite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rs.in.zoltanf.info01.lib.DBAdapter;

/**
 * Fetches the account state over HTTPS, parses the reply with Jsoup and replaces the overview rows
 * in the local database. The context field must be set before DownloadInfo is called.
 */
public class TelenorApiInfoPooler {
    // Ova promenljiva sadrzi TAG koji se koristi za oznacavanje log poruka koje ova klasa salje:
    private final String tag = "InfoLite01";

    // Ova promenljiva se koristi za označavanje logički grupisanih poruka (logical points) koje ova klasa šalje:
    private final String lp = "TelenorApiInfoPooler::";

    // Ova promenljiva sadrži kontekst aplikacije. Koristi se za pristup nekim funkcijalnostima sistema kao što su
    // npr.: baza podataka, čitanje svojstava sistema i slično:
    public Context context;

    /**
     * Enable debug trace messages.
     */
    public Boolean enableDebugMessages = false;

    /**
     * Enable info trace messages.
     */
    public Boolean enableInfoMessages = true;

    /**
     * Funkcija proverava da li je sistem za internet vezu trenutno spreman za rad ili ne. Ako vrati true, sistem je
     * spreman za internet vezu. Ukoliko vrati false, sistem nije spreman.
     *
     * @return iskazuje da li je mobilni uređaj spreman za internet vezu. true - spreman za rad, false - nije spreman
     * za rad.
     */
    private boolean deviceIsOnline() {
        // A null context throws NullPointerException here, so this check is the first place an
        // unset context shows up.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Funkcija download-uje stanje naloga i upisuje ga u lokalnu bazu.
     */
    public void DownloadInfo() throws Exception {
        // Ako imamo pozvanu opciju da ispisujemo poruke za praćenje rada aplikacije, onda iste ispisujemo:
        if (enableInfoMessages)
            Log.i(tag, lp + "Begin of DownloadInfo()");

        // Ispitujemo da li imamo pristup internetu:
        if (deviceIsOnline() == false)
            throw new TAIPE_NoActiveInternetConnection_Exception("[TAIPE1000]");

        // Kreiramo protokol:
        String protocol = "https://";

        DefaultHttpClient httpclient = new DefaultHttpClient();

        // Oblikujemo zahtev:
        HttpGet httpget_stanje = new HttpGet(protocol + "api.telenor.rs/mymenu/account/");

        // Dodajemo neophodte hederske informacije:
        httpget_stanje.addHeader("User-Agent", "TelenorMyMenu/1.1 (Android)");
        httpget_stanje.addHeader("Accept-Language", "sr");
        httpget_stanje.addHeader("X-Telenor-API-ID", "YOUR_TELENOR_API_ID");
        httpget_stanje.addHeader("X-Telenor-API-Version", "1.1");

        // Varijable u kojima će biti rezultat i sadržaj koji je vraćen:
        HttpResponse response;
        HttpEntity entity;

        // Izvršavamo zahtev:
        try {
            // ConnectException is a subclass of SocketException, and both are subclasses of
            // IOException, so the catch order below must stay from most to least specific or the
            // code will not compile. Every mapped failure throws the same exception with the
            // TAIPE1000 code.
            response = httpclient.execute(httpget_stanje);
        } catch (ConnectException ccex) {
            throw new TAIPE_NoActiveInternetConnection_Exception(
                    "[TAIPE1000]: " + ccex.getMessage());
        } catch (ConnectTimeoutException ctex) {
            throw new TAIPE_NoActiveInternetConnection_Exception(
                    "[TAIPE1000]: Connection Timeout");
        } catch (SocketException sex) {
            if (sex.getMessage().contains("operation timed out"))
                throw new TAIPE_NoActiveInternetConnection_Exception(
                        "[TAIPE1000]: " + sex.getMessage());
            if (sex.getMessage().contains("No route to host"))
                throw new TAIPE_NoActiveInternetConnection_Exception(
                        "[TAIPE1000]: " + sex.getMessage());
            // Socket errors that match neither message text are rethrown unchanged instead of
            // being mapped to TAIPE1000.
            throw sex;
        } catch (UnknownHostException uhex) {
            throw new TAIPE_NoActiveInternetConnection_Exception(
                    "[TAIPE1000]: Unknown Host Exception: " + uhex.getMessage());
        } catch (SSLException sslex) {
            throw new TAIPE_NoActiveInternetConnection_Exception(
                    "[TAIPE1000]: " + sslex.getMessage());
        } catch (IOException ioex) {
            throw new TAIPE_NoActiveInternetConnection_Exception(
                    "[TAIPE1000]: " + ioex.getMessage());
        }

        // Dohvatamo entitet poruke:
        entity = response.getEntity();

        // Prikazujemo status odgovora:
        if (enableInfoMessages) {
            Log.i(tag, lp + "Stanje get: " + response.getStatusLine());
        }

        // Čitamo sadržaj primljene stranice:
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        char[] buffer = new char[100];
        int bytesRead;
        StringBuilder sb = new StringBuilder();
        // read returns -1 only at end of stream. A read of zero characters does not stop the loop.
        while ((bytesRead = in.read(buffer)) >= 0) {
            sb.append(new String(buffer, 0, bytesRead));
            if (enableDebugMessages)
                Log.d(tag, lp + new String(buffer, 0, bytesRead));
        }

        // U slucaju entity objekta, prekidamo konekciju:
        if (entity != null) {
            // This runs only after the stream has been fully read, because consuming the entity
            // discards any content that is still unread.
            entity.consumeContent();
        }

        // Konvertujemo builder u string:
        String page = sb.toString();

        // Zatvaramo konekciju:
        in.close();
        httpclient.getConnectionManager().shutdown();

        // U info modu ispisujemo dužinu primljene stranice:
        if (enableInfoMessages) {
            Log.i(tag, lp + "Page length: " + page.length() + " bytes.");
        }

        // Parsiramo:
        Document doc = Jsoup.parse(page);

        // Provera poruka sa web sajta:
        if (doc.body().text().contains("forbidden"))
            throw new TAIPE_AuthenticationError_Exception("[TAIPE1003]");

        // Inicijalizacija SQLite DB:
        DBAdapter db = new DBAdapter(context);
        db.open();

        if (enableInfoMessages) {
            Log.i(tag, lp + "Begin of actual data processing.");
        }
        // The delete and all inserts run in one transaction, so a failure anywhere in the parsing
        // keeps the previous rows.
        db.db.beginTransaction();
        try {
            // Brisemo sve iz tabele sa stanjima:
            db.deleteOverviewInfoList();

            // Prvo dodajemo naslov sa imenom aplikacije:
            Integer oiSeq = 1, oiSeqInc;
            oiSeqInc = oiSeq + 1;
            db.insertOverviewInfo("USR", "Info Lite 01", oiSeq, "USR", "", oiSeqInc);

            // Pretrazujemo XML:
            Element elAccount = doc.getElementsByTag("account").first();
            // Returning here skips setTransactionSuccessful, so endTransaction in the finally
            // block rolls back the delete and the title row, and the old rows remain.
            if (elAccount == null)
                return;

            // Dohvatamo prvo ime tarife:
            String accountName = elAccount.getElementsByTag("name").first().text();
            // The title row takes sequence 1 and the plan name takes 2, so parameter rows start at
            // 3.
            oiSeq = oiSeqInc;

            oiSeqInc = oiSeq + 1;
            db.insertOverviewInfo("Tarifni paket", accountName, oiSeq, "", "", oiSeqInc);
            oiSeq = oiSeqInc;

            // Dohvatamo list elemenata. Keys, Names i Values se puni na osnovu elemenata na kojima smo pozvali getElementsByTag:
            Element elAccountParams = elAccount.getElementsByTag("params").first();
            // Names and values are read with the key's index, so the three lists must match
            // one-to-one. If either list is shorter than the keys list, IndexOutOfBoundsException
            // aborts the transaction.
            Elements elKeys = elAccountParams.getElementsByTag("key");
            Elements elNames = elAccountParams.getElementsByTag("name");
            Elements elValues = elAccountParams.getElementsByTag("value");

            // Kada je ukljucen DEBUG mod i proucavamo XML stablo, ovi objekti govore broj elemenata u definisanim objektima:
            if (enableDebugMessages) {
                Log.d(tag, lp + "elKeysCount:" + elKeys.size());
                Log.d(tag, lp + "elNamesCount:" + elNames.size());
                Log.d(tag, lp + "elValuesCount:" + elValues.size());
            }

            // Promenljiva u kojoj cemo hvatati da li imamo kategoriju u toku:
            Boolean hasCurrentCategory3000 = false;
            for (int z = 0; z < elKeys.size(); z++) {
                // Cisto radi debug-a:
                if (enableDebugMessages) {
                    Log.d(tag, lp + "Key:" + elKeys.get(z).text());
                    Log.d(tag, lp + "KeyHash:" + Math.abs(elKeys.get(z).text().hashCode()));
                    Log.d(tag, lp + "Name:" + elNames.get(z).text());
                    Log.d(tag, lp + "Value:" + elValues.get(z).text());
                }

                // Priprema za upis u lokalnu DB:
                String buildKey = elKeys.get(z).text();
                String buildKeyName = elNames.get(z).text();
                // This capitalises the first letter, for example "stanje" becomes "Stanje". An
                // empty name throws StringIndexOutOfBoundsException.
                buildKeyName = buildKeyName.substring(0, 1).toUpperCase() + buildKeyName.substring(1);
                String buildKeyValue = elValues.get(z).text();
                Integer oiOrder = 0;
                // Key matching ignores case. Keys not listed keep order 0, so their last argument
                // is just the running sequence.
                if (buildKey.equalsIgnoreCase("balance")) oiOrder = 1100;
                if (buildKey.equalsIgnoreCase("lastBill")) {
                    oiOrder = 3000;
                    hasCurrentCategory3000 = true;
                }
                if (buildKey.equalsIgnoreCase("billingNumber")) {
                    oiOrder = 3000;
                    hasCurrentCategory3000 = true;
                }
                if (buildKey.equalsIgnoreCase("telenorAccountNumber")) {
                    oiOrder = 3000;
                    hasCurrentCategory3000 = true;
                }

                // Individualni upis:
                oiSeqInc = oiSeq + 1;
                // The last argument is the category base plus the sequence. For example, balance
                // at sequence 3 gives 1103 and lastBill at sequence 4 gives 3004. The third
                // argument is the absolute hash of the key.
                db.insertOverviewInfo(buildKeyName, buildKeyValue, Math.abs(buildKey.hashCode()), "", "", oiSeq + oiOrder);
                oiSeq = oiSeqInc;
            }

            // Ukoliko imamo stavke poslednjeg racuna, dodajemo i njihovu kategoriju:
            if (hasCurrentCategory3000 == true)
                db.insertOverviewInfo("POSLEDNJI RAČUN", "", "Račun".hashCode(), "CAT", "", 3000);

            // Pretrazujemo dodatne usluge:
            Element elAddons = elAccount.getElementsByTag("addons").first();
            Elements elAddonIDs;
            Elements elAddonNames;
            Elements elAddonValues;
            Elements elAddonUnits;
            Elements elAddonDescriptions;

            // Da li imamo nekog dodatka?
            if (elAddons != null) {
                // Kategorija:
                oiSeqInc = oiSeq + 1;
                // The addon header uses exactly 1000, and every addon item adds a positive
                // sequence, so the header sorts ahead of them. Unlike item rows, its third
                // argument is the sequence and not a hash.
                db.insertOverviewInfo("TRENUTNO STANJE NA VAŠEM BROJU", "", oiSeq, "CAT", "", 1000);
                oiSeq = oiSeqInc;

                elAddonIDs = elAddons.getElementsByTag("id");
                elAddonNames = elAddons.getElementsByTag("name");
                elAddonValues = elAddons.getElementsByTag("value");
                elAddonUnits = elAddons.getElementsByTag("unit");
                elAddonDescriptions = elAddons.getElementsByTag("description");
                if (enableDebugMessages) {
                    Log.d(tag, lp + "elAddonIDsCount:" + elAddonIDs.size());
                    Log.d(tag, lp + "elAddonNamesCount:" + elAddonNames.size());
                    Log.d(tag, lp + "elAddonValuesCount:" + elAddonValues.size());
                    Log.d(tag, lp + "elAddonUnitsCount:" + elAddonUnits.size());
                    Log.d(tag, lp + "elAddonDescriptionsCount:" + elAddonDescriptions.size());
                }

                // Promenljiva u kojoj cemo hvatati da li imamo kategoriju u toku:
                Boolean hasCurrentCategory2000 = false;
                for (int z = 0; z < elAddonIDs.size(); z++) {
                    // Opis se trazi u samom dodatku, jer ga neki dodaci nemaju:
                    String buildKeyDescription = elAddonIDs.get(z).parent().getElementsByTag("description").text();
                    if (enableDebugMessages) {
                        Log.d(tag, lp + "ID:" + elAddonIDs.get(z).text());
                        Log.d(tag, lp + "Name:" + elAddonNames.get(z).text());
                        Log.d(tag, lp + "Value:" + elAddonValues.get(z).text());
                        Log.d(tag, lp + "Unit:" + elAddonUnits.get(z).text());
                        Log.d(tag, lp + "Description:" + buildKeyDescription);
                    }

                    // Preuzimamo vrednosti iz elemenata:
                    String buildKey = elAddonIDs.get(z).text();
                    String buildKeyName = elAddonNames.get(z).text();
                    String buildKeyValue = elAddonValues.get(z).text();
                    String buildKeyUnit = elAddonUnits.get(z).text();

                    // Promene u imenima dodataka:
                    if (buildKeyName.equalsIgnoreCase("MIN")) buildKeyName = "MINUTI u nacionalnom sabraćaju";
                    if (buildKeyName.equalsIgnoreCase("MIN u Telenor mrezi")) buildKeyName = "MINUTI u Telenor mreži";
                    if (buildKeyName.equalsIgnoreCase("SMS")) buildKeyName = "SMS poruke ka svim domaćim mrežama";
                    if (buildKeyName.equalsIgnoreCase("MB")) buildKeyName = "Internet u domaćem saobraćaju";

                    // Opis dodatka:
                    if (buildKeyDescription.length() > 0) {
                        String preneto = "";
                        // The check ignores case, but the replacements below remove only "Preneto"
                        // and "preneto". For example, "Preneto 100 MIN." becomes "(preneto 100)".
                        if (buildKeyDescription.toLowerCase().contains("preneto")) preneto = "preneto ";
                        buildKeyDescription = buildKeyDescription.replace("Preneto", "");
                        buildKeyDescription = buildKeyDescription.replace("preneto", "");
                        // Each dotted form is removed before its plain form so that the dot goes
                        // with it. With the plain form first, "MIN." would leave a stray ".".
                        buildKeyDescription = buildKeyDescription.replace("MIN.", "");
                        buildKeyDescription = buildKeyDescription.replace("MIN", "");
                        buildKeyDescription = buildKeyDescription.replace("MSG.", "");
                        buildKeyDescription = buildKeyDescription.replace("MSG", "");
                        buildKeyDescription = buildKeyDescription.replace("MBYTE.", "");
                        buildKeyDescription = buildKeyDescription.replace("MBYTE", "");
                        buildKeyDescription = "(" + preneto + buildKeyDescription.trim() + ")";
                    }

                    // Posebno sortiranje kategorija za stanje:
                    Integer oiOrder = 1000;

                    // Dodaci COFU_10 do COFU_19 spadaju u dodatni saobracaj:
                    if (buildKey.equalsIgnoreCase("COFU_10")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_11")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_12")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_13")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_14")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_15")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_16")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_17")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_18")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }
                    if (buildKey.equalsIgnoreCase("COFU_19")) {
                        oiOrder = 2000;
                        hasCurrentCategory2000 = true;
                    }

                    // Formiramo totalnu vrednost:
                    buildKeyValue = buildKeyValue + " " + buildKeyUnit + " " + buildKeyDescription;

                    // Upis u lokalnu DB:
                    oiSeqInc = oiSeq + 1;
                    db.insertOverviewInfo(buildKeyName, buildKeyValue, Math.abs(buildKey.hashCode()), "", "", oiSeq + oiOrder);
                    oiSeq = oiSeqInc;
                }
                // Postavljamo kategoriju dodatnog saobracaja u listu stanja:
                if (hasCurrentCategory2000 == true) {
                    // The fixed 2000 header is written after the loop but still sorts ahead of the
                    // 2000+sequence items. Its hash constant is fixed, so its third argument is
                    // the same on every run.
                    db.insertOverviewInfo("DODATNI SAOBRAĆAJ", "", "DodatniSaobraćaj".hashCode(), "CAT", "", 2000);
                }
            }
            if (enableInfoMessages) {
                Log.i(tag, lp + "End of actual data processing, commiting data...");
            }
            // Only reaching this line commits the transaction. Any exception or early return rolls
            // it back in the finally block.
            db.db.setTransactionSuccessful();
        } finally {
            db.db.endTransaction();
            // End Transaction.
            db.close();
        }
        if (enableInfoMessages)
            Log.i(tag, lp + "End of DownloadInfo()");
    }

}
