package de.mirorix.alpregio.Oy_Mittelberg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import de.mirorix.utils.JSONAlphabetComparator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAApi {

	private final static String header = "application/json";
	private final static String headerType = "Accept";
	// The API's host; the system property oaapi.baseUrl points the app at another one.
	private final static String baseUrl = System.getProperty("oaapi.baseUrl", "http://www.outdooractive.com");
	private final static String hostUrl = baseUrl + "/api/project/";
	private final static String treeTourenRequest = "/category/tree/tour/pruned?lang=de&type=json";
	private final static String treePOIsRequest = "/category/tree/poi/pruned?lang=de&type=json";
	private final static String treeTourenFilename = "tourtree";
	private final static String treePOIsFilename = "poitree";
	private final static String treeTopTippsFilename = "toptipps";
	private final static String treeTopTippsRequest = "/toptipps?display=verbose&type=json";
	private JSONObject catTreeTouren; // Suchbaum für Touren
	private JSONObject catTreePOIs; // Suchbaum für POIs
	private JSONObject topTippsTree;
	private static final String imageUrl = baseUrl + "/img/";
	private Context context;
	private String projectId;
	private static OAApi unique = null;
	
	private final static String TAG = "OAApi"; 
	
	private OAApi(Context context) {
		this.context = context;
		projectId = context.getResources().getString(R.string.project_id);
	}

	/**
	 * Holds the application context rather than the caller's, so the singleton does not keep an
	 * activity alive. The null check is not synchronized, so the first calls must not race from
	 * several threads.
	 */
	public static OAApi instance(Context context) {
		if (unique == null) {
			unique = new OAApi(context.getApplicationContext());
		}
		return unique;
	}

	/**
	 * Methode getCatTreeTouren(): Holt den Kategorienbaum der Touren aus dem
	 * internen Speicher. Liegt dort noch keiner vor, wird der mitgelieferte
	 * Kategoriebaum aus den Assets geladen.
	 * 
	 * @return TourTree der komplette Kategoriebaum der Touren
	 */
	public synchronized JSONObject getCatTreeTouren() {
		// The tree is cached in the field after the first successful load; the stored copy from
		// updateAndSaveTourTree wins over the asset, and only a missing file falls back to the
		// bundled "-full" asset. Other read or parse errors leave the field null, so the next call
		// tries again.
		if (catTreeTouren == null) {
			try {
				catTreeTouren = recieveJSONObjectFromInternalStorage(treeTourenFilename);
			} catch (FileNotFoundException e) {
				catTreeTouren = recieveJSONObjectFromFile(treeTourenFilename + "-full");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return catTreeTouren;
	}

	/**
	 * Methode getCatTreePOIs: Holt den Kategorienbaum der POIs aus dem internen
	 * Speicher. Liegt dort noch keiner vor, wird der mitgelieferte
	 * Kategoriebaum aus den Assets geladen.
	 * 
	 * @return POITree das Baumobjekt mit allen Kategorien des im Projekt
	 *         gewählten POIfilters
	 */
	public synchronized JSONObject getCatTreePOIs() {
		// Same lookup order as for tours: cached field, then stored file, then bundled "-full"
		// asset only if the file does not exist.
		if (catTreePOIs == null) {
			try {
				catTreePOIs = recieveJSONObjectFromInternalStorage(treePOIsFilename);
			} catch (FileNotFoundException e) {
				catTreePOIs = recieveJSONObjectFromFile(treePOIsFilename + "-full");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return catTreePOIs;
	}

	/**
	 * Loaded from the web once and then kept for the lifetime of the singleton; a failed request
	 * stays null and is retried on the next call.
	 */
	private synchronized JSONObject getCatTreeTopTipps() {
		if (topTippsTree == null) {
			topTippsTree = recieveJSONObjectFromWeb(treeTopTippsRequest);
		}
		return topTippsTree;
	}

	/**
	 * Methode getObjectsDataFromWeb holt sich alle Daten zu den einzelnen
	 * Objekten deren Id in der Id-Liste mitgegeben wird.
	 * 
	 * @param idListe
	 *            kommagetrennte Liste der Objekt-Ids
	 * @return new JSONObject als Baumobjekt mit allen Daten der verschiedenen
	 *         Objekten oder null falls ein Fehler aufgetreten ist
	 */
	public JSONObject getObjectsDataFromWeb(String idListe) {
		String request = "/oois/" + idListe + "?display=verbose";
		return recieveJSONObjectFromWeb(request);
	}

	/**
	 * Holt die minimalen Daten der Objekte aus der Id-Liste.
	 * 
	 * @param idListe
	 *            kommagetrennte Liste der Objekt-Ids
	 * @return die Antwort des Servers oder null
	 */
	public JSONObject getObjectsDataMinimalFromWeb(String idListe) {
		String request = "/oois/" + idListe + "?display=minimal&categoryHandling=condensed";
		return recieveJSONObjectFromWeb(request);
	}

	/**
	 * Methode getObjectsDataForListFromWeb beschafft die Daten von Objekten für
	 * eine Liste, also nur bis zu einer bestimmten Tiefe, nicht bis ganz ins
	 * Detail
	 * 
	 * @param idListe
	 *            kommagetrennte Liste der Objekt-Ids
	 * @return die Antwort des Servers oder null
	 */
	public JSONObject getObjectsDataForListFromWeb(String idListe) {
		String request = "/oois/" + idListe + "?display=list";
		return recieveJSONObjectFromWeb(request);
	}

	/**
	 * Methode createObjectsRequestString liest die Antwort des Servers auf
	 * die Anfrage nach den Objektids einer Kategorie und erstellt aus jeweils
	 * max 20 ids einen Filter für einen Request, um von diesen Objekten die
	 * detaillierten Informationen anzufordern
	 * 
	 * @return String[] ein String Array dessen Einträge die ids der Objekte
	 *         enthalten, unterteilt in Anfragen mit maximal 20 Objekten, oder
	 *         null
	 */
	public String[] createObjectsRequestString(int parentCategory, int category, boolean touren) {
		JSONObject datalist = getObjectsIDDataListFromWeb(parentCategory, category, touren);
		String[] listArray;
		if (datalist == null) {
			listArray = null;
		} else {
			listArray = null;
			try {
				JSONArray data = datalist.getJSONArray("data");
				// Blocks of at most 20: 45 ids give 3 parts (20, 20, 5), 40 ids give 2 parts,
				// and 0 ids give none.
				int parts = (data.length() + 19) / 20;
				Log.d(TAG,"createObjectsRequestString: Id-Liste: Data.length(): " + data.length() + " parts: " + parts);
				listArray = new String[parts];
				StringBuilder helpBuilder = new StringBuilder();
				for (int j = 0; j < parts; j++) {
					// Block j covers indices j*20 to j*20+19, clipped at the end of data.
					for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
						helpBuilder.append(data.getJSONObject(i).getString("id"));
						// A comma follows an id unless it is the last id overall or the last id of
						// its block, so each entry reads like "a,b,c" with no trailing comma.
						if ((i < data.length() - 1) && (i < ((j + 1) * 20) - 1)) {
							helpBuilder.append(",");
						}
					}
					listArray[j] = helpBuilder.toString();
					helpBuilder = new StringBuilder();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listArray;
	}
	
	/**
	 * Methode createObjectsRequestStringForTopTipps erstellt den Request zur Anforderung der
	 * Daten der Top-Tipps
	 * @return ein String mit den IDs der Top-Tipps-Objekte separiert durch ein Komma oder null
	 */
	public String createObjectsRequestStringForTopTipps() {
		StringBuffer idListe = new StringBuffer();

		// JSONObject hole Top-Tipps Objekte
		JSONObject topTippsTree = getCatTreeTopTipps();
		
		// IDs auslesen
		if (topTippsTree != null) {
			try {
				JSONArray tag = getCatTreeTopTipps().getJSONArray("tag");
				JSONObject dataO = tag.getJSONObject(0);
				
				JSONArray data = dataO.getJSONArray("data"); // Einträge enthalten die IDs
				Log.d(TAG, "createObjectsRequestStrignForTopTipps(): tag: " + tag.toString());
				Log.d(TAG, "createObjectsRequestStrignForTopTipps(): dataO: " + dataO.toString());
				Log.d(TAG, "l\u00e4nge: " + data.length() +"data: " + data.toString());
				
				for (int i = 0; i < data.length(); i++) {
					idListe.append(data.getJSONObject(i).getString("id")); // an id-liste anhängen
					
					if (i < data.length() - 1) {
						idListe.append(","); // Komma abhängig von der Position anhängen
					}
					Log.d(TAG, "createObjectsRequestStrignForTopTipps(): dataIds: " + data.getJSONObject(i).getString("id") );
					Log.d(TAG, "createObjectsRequestStrignForTopTipps(): dataIdsString: " + idListe.toString());
				}
		
			} catch (JSONException e) {
				e.printStackTrace();
				// A tree without its ids gives no request, as a missing tree does.
				return null;
			}		
			return idListe.toString();
		} else {
			return null;
		}
	}
	
	
	
	
	/**
	 * Gibt die Url für ein Icon aus dem Kategoriebaum zurück, gefiltert durch
	 * die übergebene Kategorie-Id
	 * 
	 * @param categoryId
	 *            die von der API vergebene Id der Kategorie, für die das Icon
	 *            bestimmt werden soll
	 */
	public String getIconUrl(String categoryId, boolean touren) {
		JSONArray cats = null;
		try {
			if (touren)
				cats = getCatTreeTouren().getJSONArray("category");
			else
				cats = getCatTreePOIs().getJSONArray("category");

			// Only the second level of the tree is searched; the first match by id wins and null
			// means no match or a malformed tree.
			for (int i = 0; i < cats.length(); i++) {
				JSONArray catsCats = cats.getJSONObject(i).getJSONArray("category");

				for (int j = 0; j < catsCats.length(); j++) {
					JSONObject tmp = catsCats.getJSONObject(j);

					if (tmp.getString("id").equals(categoryId)) {
						Log.d(TAG, "getIconUrl(): iconUrl found in tree");
						String iconUrl = tmp.getString("iconMapUrl");
						// Replaces each backslash with a NUL character rather than removing it, so
						// the resulting string keeps its length.
						iconUrl = iconUrl.replace('\\', '\0');
						Log.d(TAG, "getIconUrl(): url " + iconUrl);
						return iconUrl;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Methode getCategoryID(): Filtert nach Kategorie-Id und gibt diese zurück
	 * 
	 * @param parentCategory
	 *            - Die nummer der Hauptkategorie
	 * @param category
	 *            - Die nummer der anklickbaren Kategorie
	 * @param touren
	 *            - true if Touren false if POIs
	 * @return Die Id der Kategorie oder falls keine zugehörige Id gefunden
	 *         wurde null
	 */
	public String getCategoryID(int parentCategory, int category, boolean touren) {
		JSONArray cats = null;
		String catId = null;

		try {
			if (touren)
				cats = getCatTreeTouren().getJSONArray("category");
			else
				cats = getCatTreePOIs().getJSONArray("category");

			// parentCategory and category are positions in the tree arrays, not ids; an index out
			// of range throws JSONException and yields null.
			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray("category");
			catId = catsCats.getJSONObject(category).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catId;
	}

	/**
	 * Methode updateAndSaveTourTree(): updated den Kategoriebaum der Touren und
	 * speichert ihn
	 * 
	 * @return true if successful false otherwise
	 */
	public boolean updateAndSaveTourTree() {
		boolean success = false;
		JSONObject jsonToSave = recieveJSONObjectFromWeb(treeTourenRequest);
		if (jsonToSave != null) {
			success = writeJSONToInternalStorage(treeTourenFilename, Context.MODE_PRIVATE, jsonToSave.toString().getBytes());
			Log.d(TAG, "updateAndSaveTourTree(): new TourTree saved");
		}
		return success;
	}

	public boolean updateAndSavePOITree() {
		boolean success = false;
		JSONObject jsonToSave = recieveJSONObjectFromWeb(treePOIsRequest);
		if (jsonToSave != null) {
			success = writeJSONToInternalStorage(treePOIsFilename, Context.MODE_PRIVATE, jsonToSave.toString().getBytes());
			Log.d(TAG, "updateAndSavePOITree(): new POITree saved");
		}
		return success;
	}
	
	
	/**
	 * Speichert die Top-Tipps Objekte als oids-toptipps Liste im internen Speicher
	 * @return true if successful false otherwise
	 */
	public boolean updateAndSaveTopTippsOids() {
		boolean success = false;

		/*
		 * 1. Hole Top-Tipps Ids aus dem Baum Objekt von createObjectsRequestStringForTopTipps()
		 */
		createObjectsRequestStringForTopTipps();
		// Only this second call's result is used; because the top-tips tree is cached after the
		// first call, the repeated call does not fetch the tree again.
		String request = createObjectsRequestStringForTopTipps();
		
		
		if (request == null) {
			return success;
		} 

		try {
			JSONObject data = getObjectsDataFromWeb(request);
			if (data == null) {
				return success;
			} else {
				
				boolean dTouren = false;
				JSONArray poi;
				// The response carries either a "poi" or a "tour" array; a missing "poi" key is
				// taken to mean a tour list, and if "tour" is missing too the outer catch ends
				// with false.
				try {
					poi = data.getJSONArray("poi");
				} catch (JSONException e) {
					poi = data.getJSONArray("tour");
					dTouren = true;
				}

				JSONArray arrayToSave = new JSONArray();
				ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();

				for (int i = 0; i < poi.length(); i++) {
					JSONObject toSave = prepareJSONToSave(poi, dTouren, i);

					arrayToSort.add(toSave); // Sort Objects alphabetically by
												// title
				}
								
				// Entries are kept sorted by the comparator so the stored list can be shown as is.
				Collections.sort(arrayToSort, new JSONAlphabetComparator());
				for (JSONObject j : arrayToSort) {
					arrayToSave.put(j);
				}

				success = writeJSONToInternalStorage("oids-toptipps", Context.MODE_PRIVATE, arrayToSave.toString().getBytes());
				Log.d(TAG, "updateAndSaveTopTippsOids(): saved");
				arrayToSort.clear();
				return success;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	private JSONObject getObjectsIDDataListFromWeb(int parentCategory, int category, boolean touren) {
		JSONObject data = null;
		JSONArray cats = null;
		String catId = null;

		try {
			if (touren)
				cats = getCatTreeTouren().getJSONArray("category");
			else
				cats = getCatTreePOIs().getJSONArray("category");

			// Same index-based lookup as getCategoryID; the request path depends on whether tours
			// or POIs are wanted.
			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray("category");
			catId = catsCats.getJSONObject(category).getString("id");
			String request;
			if (touren)
				request = "/category/" + catId + "/tours";
			else
				request = "/category/" + catId + "/pois";
			data = recieveJSONObjectFromWeb(request);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return data; // liefert entweder das JSONObjekt zurück oder aber null
						// falls ein Fehler aufgetreten ist
	}

	/**
	 * Methode recieveJSONObjectFromWeb stellt eine Anfrage an den Server für
	 * ein bestimmtes JSONObject.
	 * 
	 * @param request
	 *            der String der speziell angefordert wird
	 * @return das angeforderte JSONObject
	 */
	private JSONObject recieveJSONObjectFromWeb(String request) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(hostUrl + projectId + request);
		Log.d(TAG, "recieveJSONObjectFromWeb: RequestString: " + hostUrl + projectId + request);
		httpGet.addHeader(headerType, header);

		try {
			HttpResponse response = httpClient.execute(httpGet); // execute
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				Log.d(TAG, "recieveJSONObjectFromWeb: Content-Length: " + entity.getContentLength() + " bytes");
				InputStream inputstream = entity.getContent();
				InputStreamReader inputstreamReader = new InputStreamReader(inputstream);
				BufferedReader breader = new BufferedReader(inputstreamReader);
				String line;
				StringBuilder sbuilder = new StringBuilder();
				while ((line = breader.readLine()) != null) {
					sbuilder.append(line);
				}

				// Lines are joined without separators, which is harmless for JSON but would merge
				// words across line breaks inside strings.
				JSONObject tmp = new JSONObject(sbuilder.toString());
				// Bereinigung
				inputstream.close();
				inputstreamReader.close();
				breader.close();
				// The connection manager is shut down after every request because each call
				// creates its own client; on the error paths this cleanup is skipped.
				httpGet.abort();
				entity.consumeContent();
				httpClient.getCookieStore().clear();
				httpClient.getConnectionManager().shutdown();
				Log.d(TAG, "recieveJSONObjectFromWeb: Request erfolgreich");
				return tmp;
			}
		} catch (UnknownHostException e) {
			Log.d(TAG, "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d(TAG, "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		}
		return null;
	}

	/**
	 * Methode recieveBitmapFromWeb wandelt die Response auf eine URL in ein
	 * Bild um
	 * 
	 * @param requestUrl
	 *            die Anfrage
	 * @return die Bitmap welche in der Http Antwort enthalten ist
	 */
	public Bitmap recieveBitmapFromWeb(String requestUrl) {

		Bitmap bitmap;
		try {
			Log.d(TAG, "recieveBitmapFromWeb(): RequestUrl: " + requestUrl);
			URL url = new URL(requestUrl);
			InputStream istream = (InputStream) url.getContent();
			bitmap = BitmapFactory.decodeStream(istream);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Methode recieveDrawableWithIdFromWeb
	 * 
	 * @param imageId
	 *            Image ID of the image from web
	 * @param width
	 *            Width for the image to be returned
	 * @param height
	 *            Height for the image to be returned
	 * @param fit
	 *            Boolean telling if the image should be fit or not
	 * @return the rescaled Drawable or null if exception was caught
	 */
	public Drawable recieveDrawableWithIdFromWeb(String imageId, int width, int height, boolean fit) {
		String request;
		InputStream istream;

		if (fit == true) {
			// The non-fit form leaves the mode segment empty, producing "//" in the path; imageUrl
			// already ends in "/", so the URL also has "img//" after the host.
			request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId + "/t";
		} else {
			request = imageUrl + "/" + width + "/" + height + "//" + imageId + "/t";
		}

		try {
			URL url = new URL(request);
			istream = (InputStream) url.getContent();
		} catch (Exception e) {
			return null;
		}
		return Drawable.createFromStream(istream, imageId);
	}

	/**
	 * Methode recieveBitmapWithIdFromWeb
	 * 
	 * @param imageId
	 *            Image ID of the image from web
	 * @param width
	 *            Width for the image to be returned
	 * @param height
	 *            Height for the image to be returned
	 * @param fit
	 *            Boolean telling if the image should be fit or not
	 * @return the rescaled Bitmap or null if exception was caught
	 */
	public Bitmap recieveBitmapWithIdFromWeb(String imageId, int width, int height, boolean fit) {
		String request;
		InputStream istream;

		if (fit == true) {
			request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId + "/t";
		} else {
			request = imageUrl + "/" + width + "/" + height + "//" + imageId + "/t";
		}

		try {
			URL url = new URL(request);
			istream = (InputStream) url.getContent();
		} catch (Exception e) {
			return null;
		}
		return BitmapFactory.decodeStream(istream);
	}

	/**
	 * Methode recieveJSONObjectFromFile beschafft sich ein JSONObjekt aus den
	 * assets
	 * 
	 * @param filename
	 *            der File Name innerhalb der Asset-Dateien
	 * @return null falls Fehler auftreten oder ein JSONObjekt welches die
	 *         Datenstruktur der vorgegebenen Datei enthält
	 */
	public JSONObject recieveJSONObjectFromFile(String filename) {
		JSONObject tmp;
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(context.getAssets().open("ApiCache/" + filename)));
			String line;
			StringBuilder sbuilder = new StringBuilder();
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			tmp = new JSONObject(sbuilder.toString());
			breader.close();
		} catch (IOException e) {
			e.printStackTrace();
			tmp = null;
		} catch (JSONException e) {
			e.printStackTrace();
			tmp = null;
		}
		return tmp;
	}

	private JSONArray recieveJSONArrayFromFile(String filename) throws IOException {
		JSONArray tmp;
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(context.getAssets().open("ApiCache/" + filename)));
			String line;
			StringBuilder sbuilder = new StringBuilder();
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			tmp = new JSONArray(sbuilder.toString());
			breader.close();
		} catch (JSONException e) {
			e.printStackTrace();
			tmp = null;
		}
		return tmp;
	}

	/**
	 * Methode recieveMapIcon() beschafft das für die Darstellung der POIs
	 * notwendige Icon
	 * 
	 * @param categoryId
	 *            die Id der Kategorie des zu bestimmenden Icons
	 * @param touren
	 *            der Wahrheitswert um festzustellen ob es ein Icon einer
	 *            Tourenkategorie oder POI-Kategorie ist
	 * @return null falls kein Icon beschafft werden konnte, sonst ein
	 *         skaliertes BitmapDrawable mit dem zur Kategorie gehörenden Icon
	 */
	public Drawable recieveMapIcon(String categoryId, boolean touren) {
		Bitmap bm = null;

		// Hole Icon aus dem Cache
		try {
			File in = fileInDirectory(context.getCacheDir(), "icon-" + categoryId);
			FileInputStream fis = new FileInputStream(in);
			bm = BitmapFactory.decodeStream(fis);
			fis.close();
			Log.d(TAG, "recieveMapIcon(): icon from cache.");
		} catch (IOException e) {
			// Hole Icon aus dem ApiCache-Ordner
			Log.d(TAG, "recieveMapIcon(): icon not in cache -> icon from apicache ");
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open("ApiCache/icon-" + categoryId));
			} catch (IOException f) {
				// Hole Icon aus dem Internet
				Log.v(TAG, "recieveMapIcon(): icon not in apicahce -> icon from web");
				// getIconUrl may return null, in which case new URL fails inside
				// recieveBitmapFromWeb and bm stays null.
				bm = recieveBitmapFromWeb(getIconUrl(categoryId, touren));
				if (bm != null) {
					// Speicherung
					FileOutputStream fos;
					File out;
					try {
						out = fileInDirectory(context.getCacheDir(), "icon-" + categoryId);
						fos = new FileOutputStream(out);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// compress writes the PNG straight to fos; baos stays empty, so the
						// following write adds no bytes.
						boolean saved = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
						Log.d(TAG, "recieveMapIcon(): icon saved? = " + saved);
					} catch (IOException e1) {
						Log.e(TAG, "recieveMapIcon(): Speicherfehler " + e1.getMessage());
					}
				}
			}
		}
		Drawable d = null;
		if (bm != null) {
			final float SCALE_FACTOR = 1.2f;

			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth = width * SCALE_FACTOR;
			float newHeight = height * SCALE_FACTOR;
			// Enlarges by 1.2 and converts to device pixels, with +0.5 for rounding: a 20 px icon
			// at density 2.0 becomes 20*1.2*2+0.5 = 48.5, a scale of about 2.43.
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;

			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
			d = new BitmapDrawable(resizedBitmap);
			// The original is recycled only after createBitmap has produced the scaled copy.
			bm.recycle();
			((BitmapDrawable) d).setTargetDensity(context.getResources().getDisplayMetrics());
		}
		return d;
	}

	/**
	 * Methode recieveJSONObjectFromInternalStorage liefert das gewünschte
	 * JSONObject zurück
	 * 
	 * @param filename
	 *            der zu beschaffende JSon Dateiname
	 * @return das gespeicherte JSONObject
	 * @throws FileNotFoundException
	 *             -Datei nicht vorhanden
	 * @throws IOException
	 * @throws JSONException
	 *             - Fehler beim Zusammenbau des JSONObjekts
	 */
	public JSONObject recieveJSONObjectFromInternalStorage(String filename) throws FileNotFoundException, IOException, JSONException {

		JSONObject tmp;
		FileInputStream fis = context.openFileInput(filename);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isr);
		String line;
		StringBuilder sbuilder = new StringBuilder();
		while ((line = breader.readLine()) != null) {
			sbuilder.append(line);
		}
		tmp = new JSONObject(sbuilder.toString());
		breader.close();
		isr.close();
		fis.close();
		return tmp;
	}

	/**
	 * A JSON parse error yields null, while a missing or unreadable file is passed on as
	 * IOException; callers use the IOException to detect that no file exists yet.
	 */
	private JSONArray recieveJSONArrayFromInternalStorage(String filename) throws IOException {

		JSONArray tmp;
		try {
			BufferedReader breader = new BufferedReader(
									new InputStreamReader(context.openFileInput(filename)));
			String line;
			StringBuilder sbuilder = new StringBuilder();
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			tmp = new JSONArray(sbuilder.toString());
			breader.close();
		} catch (JSONException e) {
			e.printStackTrace();
			tmp = null;
		}
		return tmp;
	}
	
	
	
	/**
	 * Returned ein JSONArray mit den Top-Tipps Elementen
	 * @param filename
	 * @return JSONArray mit den oids-toptipps
	 * @throws IOException
	 */
	public JSONArray recieveTopTippsJSONArray(String filename) throws IOException{
		return recieveJSONArrayFromInternalStorage(filename);
	}
	
	/**
	 * Lädt ein gespeichertes Merkzettel Objekt
	 * @param filename
	 * @return Merkzettel JSONArray
	 */
	public JSONArray recieveMerkzettelJSONArray(String filename){
		JSONArray merkzettel;
		try {
			// A missing list becomes an empty array, but a corrupt file still yields null.
			merkzettel = recieveJSONArrayFromInternalStorage(filename);
		} catch (IOException e) {
			e.printStackTrace();
			merkzettel = new JSONArray();
		}
		return merkzettel;
	}

	public boolean writeJSONToInternalStorage(String filename, int mode, byte[] file) {
		try {
			FileOutputStream fos = context.openFileOutput(filename, mode);
			fos.write(file);
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prüft ob im Cache Ordner ein Cached File mit der gewünschten id
	 * existiert und gibt dieses falls existent zurück, ansonsten wird eine
	 * IOException erzeugt
	 * 
	 * @param imageId
	 *            Id des zu suchenden Bildes
	 * @return Ein Drawable Objekt in welchem das gecachte Bild enthalten ist
	 * @throws IOException
	 *             Wird eine IOException erzeugt, kann das gewünschte Bild nicht
	 *             gefunden werden bzw ein Fehler tritt auf.
	 */
	public Drawable getCachedDrawable(String imageId, boolean forGallery) throws IOException {

		// Ueberprueft und falls notwendig erstellt den Ordner "AlpRegio" auf
		// der externen Speicherkarte
		File cacheDir;
		// External storage is preferred when mounted; otherwise images go to the app cache, so the
		// same id may live in either place depending on card state.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		FileInputStream in;
		File out;
		if (forGallery)
			out = fileInDirectory(cacheDir, "cachedForGallery-" + imageId);
		else
			out = fileInDirectory(cacheDir, "cached-" + imageId);

		in = new FileInputStream(out);
		Drawable cached = Drawable.createFromStream(in, imageId);
		in.close();
		return cached;

	}

	/**
	 * Speichert ein Bild, welches als Drawable-Objekt gegeben wird, auf der
	 * SD-Karte unter dem Pfad "AlpRegio" bzw. im Cache-Ordner der App
	 * 
	 * @param draw
	 *            Drawable, welches gespeichert werden soll
	 * @param imageId
	 *            ImageId des Bildes, welches gespeichert werden soll
	 * @param forGallery
	 *            Speichert das Bild unter dem Dateinamen für die Gallery
	 */
	public void cacheDrawable(Drawable draw, String imageId, boolean forGallery) {

		// Ueberprueft und falls notwendig erstellt den Ordner "AlpRegio" auf
		// der externen Speicherkarte
		File cacheDir;
		// Must pick the directory the same way as getCachedDrawable, or cached images are written
		// where they are never read.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		FileOutputStream out;
		File file;

		try {
			if (forGallery)
				file = fileInDirectory(cacheDir, "cachedForGallery-" + imageId);
			else
				file = fileInDirectory(cacheDir, "cached-" + imageId);
			out = new FileOutputStream(file);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
			// Always stored as JPEG at quality 100, whatever the source format; a Drawable that is
			// not a BitmapDrawable causes a ClassCastException here.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] bytes = baos.toByteArray();
			out.write(bytes);
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(TAG, "cacheDrawable(): SD->Speicherfehler");
		}
	}

	/**
	 * Resolves name inside dir and refuses any name whose canonical path leaves dir; every cache
	 * read and write of icons and images goes through here, so ids taken from server data cannot
	 * address files elsewhere.
	 */
	private static File fileInDirectory(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended before the prefix check so a sibling such as "cache2" does not
		// pass as lying inside "cache"; canonical paths resolve ".." and links, so a name like
		// "../x" lands outside dir and is rejected with an IOException instead of being opened.
		if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("invalid file name: " + name);
		}
		return file;
	}

	// GETTER SETTER METHODEN
	public void setCatTreeTouren(JSONObject catTreeTouren) {
		this.catTreeTouren = catTreeTouren;
	}

	public void setCatTreePOIs(JSONObject catTreePOIs) {
		this.catTreePOIs = catTreePOIs;
	}

	public JSONArray recieveJSONArray(int parentCategory, int category, boolean touren) throws IOException {

		JSONArray arrayToReturn;
		try {
			// The stored object list is preferred; the bundled asset is only read when the
			// internal file cannot be opened.
			arrayToReturn = recieveJSONArrayFromInternalStorage("oids-" + getCategoryID(parentCategory, category, touren));
		} catch (IOException e) {
			arrayToReturn = recieveJSONArrayFromFile("oids-" + getCategoryID(parentCategory, category, touren));
		}

		return arrayToReturn;
	}

	public JSONObject prepareJSONToSave(JSONArray oids, boolean dTouren, int i) throws JSONException {
		// Prepare JSONObject to save
		JSONObject toSave = new JSONObject();
		JSONObject tmp = oids.getJSONObject(i);

		// Missing categories are stored as the string "null", not as JSON null, so later readers
		// compare against that text.
		JSONObject category = tmp.optJSONObject("category");
		if (category == null)
			toSave.put("categoryid", "null");
		else
			toSave.put("categoryid", category.optString("id", "null"));

		if (dTouren) {
			toSave.put("type", "tour");

			// Geolocation
			try {
				toSave.put("longitude", tmp.getJSONObject("startingPoint").getString("lon"));
				toSave.put("latitude", tmp.getJSONObject("startingPoint").getString("lat"));
			} catch (JSONException e) {
				// Missing coordinates fall back to "0","0".
				toSave.put("longitude", "0");
				toSave.put("latitude", "0");
			}

			// Optional Values Rating Difficulty
			try {
				toSave.put("difficulty", (tmp.getJSONObject("rating").getInt("difficulty")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Optional Length
			try {
				toSave.put("length", (tmp.getDouble("length")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Optional Zeit in Minuten
			try {
				toSave.put("time", (tmp.getJSONObject("time").getInt("min")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			toSave.put("type", "poi");
			String longitude;
			String latitude;
			try {
				String geometry = tmp.getString("geometry");
				// Geometrie ist im Format Lon,Lat
				int k;
				// Expects "lon,lat" with a comma; without one, charAt runs past the end and throws
				// StringIndexOutOfBoundsException, which the JSONException handler does not catch.
				for (k = 0; geometry.charAt(k) != ','; k++)
					;
				longitude = geometry.substring(0, k);
				latitude = geometry.substring(k + 1, geometry.length());

			} catch (JSONException e) {
				longitude = "0";
				latitude = "0";
			}

			toSave.put("latitude", latitude);
			toSave.put("longitude", longitude);

		}

		// title and id are required; without them the whole entry fails with JSONException.
		toSave.put("title", tmp.getString("title"));
		toSave.put("id", tmp.getString("id"));

		try {
			JSONObject primaryImageId = tmp.getJSONObject("primaryImage");
			toSave.put("imageid", primaryImageId.getString("id"));
		} catch (JSONException e) {
			Log.w(TAG, "prepareJSONToSave(): exception: " + e.getMessage());
		}
		return toSave;
	}

	public String getLastModifiedForCategory(String filename) {
		// Get last modification Stamp from internal Storage
		String lastModified = null;
		JSONObject tmp = null;
		try {
			// The internal copy written by writeLastModifiedToInternalStorage takes precedence;
			// the bundled asset only serves until the first successful update.
			tmp = recieveJSONObjectFromInternalStorage(filename);
		} catch (IOException e) {
			tmp = recieveJSONObjectFromFile(filename);
		} catch (JSONException e) {
			Log.w(TAG, "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		// Neither storage nor assets yielded an object: there is no stamp.
		if (tmp == null)
			return lastModified;
		try {
			// The stored value is in seconds with a fraction; rounding after *1000 gives whole
			// milliseconds, so "1400000000.123000" becomes 1400000000123.
			long stamp = Math.round(tmp.getDouble("lastmodified") * 1000);
			Log.d(TAG, "getLastModifiedForCategory(): LastModified: " + Long.toString(stamp));
			lastModified = Long.toString(stamp);

		} catch (JSONException e) {
			Log.w(TAG, "getLastModifiedForCategory(): exception: " + e.getMessage());
		}

		return lastModified;
	}

	/**
	 * Methode updateCategory(): fragt an der Api die seit dem letzten
	 * gespeicherten Zeitstempel geänderten Objekte der Kategorie ab. Falls es
	 * welche gibt, werden sie in die oids-Datei der Kategorie mit allen
	 * Objekten für die Karte übernommen und diese neu gespeichert
	 */
	public void updateCategory(String categoryId, JSONArray currentData, boolean touren) {
		// Objekte von der Api holen
		
		Log.d(TAG, "updateCategory(): currentData.length = " + currentData.length());
		
		// A null stamp is concatenated as the text "null" into lastModifiedAfter.
		String stampCategory = getLastModifiedForCategory("lastmodified-" + categoryId);
		String request = "/category/" + categoryId + "/oois?lastModifiedAfter=" + stampCategory	+ "&display=minimal&categoryHandling=condensed";
		Log.d(TAG, "updateCategory(): lastModified: " + request);
		JSONObject test = recieveJSONObjectFromWeb(request);

		boolean dTouren = touren;

		// A null response covers both network failure and a non-JSON body; either way nothing is
		// written and the stamp is not advanced.
		if (test != null) {
			try {
				JSONArray oids;
				if (dTouren) {
					oids = test.getJSONArray("tour");
				} else {
					oids = test.getJSONArray("poi");
				}

				Log.v(TAG, "updateCategory(): objects update length =  " + oids.length());

				// Every object in currentData is compared via id with the
				// objects in oids. If the id is found, the updated object
				// replaces it, otherwise the current object is kept.
				// Objects of oids not yet in currentData are added, then
				// everything is sorted and saved as oids-catId
				ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();
				Vector<Integer> alreadyDoneIndixes = new Vector<Integer>();

				// Keeps every current entry, swapping in the freshly prepared version where the
				// update carries the same id; k holds the matching index because the inner loop
				// breaks on a match.
				for (int i = 0; i < currentData.length(); i++) {

					boolean alreadyInList = false;
					int k = 0;
					JSONObject fromCurrent = currentData.getJSONObject(i);
					for (k = 0; k < oids.length(); k++) {
						JSONObject fromUpdate = oids.getJSONObject(k);
						if (fromCurrent.getString("id").equals(fromUpdate.getString("id").toString())) {
							alreadyInList = true;
							break;
						}
					}
					if (alreadyInList) {
						Log.d(TAG, "updateCategory(): object already in list");

						// Prepare JSONObject to save
						JSONObject toSave = prepareJSONToSave(oids, dTouren, k);
						arrayToSort.add(toSave);
						// Records which update entries were already merged so the second pass adds
						// only genuinely new ids; contains() scans the whole vector, so the merge
						// is quadratic in the number of entries.
						alreadyDoneIndixes.add(k);

					} else {
						arrayToSort.add(currentData.getJSONObject(i));
					}
				}

				// add new Objects not in the current objects list
				for (int j = 0; j < oids.length(); j++) {
					if (!alreadyDoneIndixes.contains(j)) {
						// Prepare JSONObject to save
						JSONObject toSave = prepareJSONToSave(oids, dTouren, j);
						arrayToSort.add(toSave);
						Log.d(TAG, "updateCategory(): object new in list");
					}
				}

				JSONArray arrayToSave = new JSONArray();
				Collections.sort(arrayToSort, new JSONAlphabetComparator());
				for (JSONObject j : arrayToSort) {
					arrayToSave.put(j);
				}

				Log.v(TAG, "updateCategory(): objects length after update: " + arrayToSave.length());
				// The object list is written before the timestamp; if the JSON step or the write
				// fails the stamp stays unchanged, so the next run asks again from the old stamp.
				if (writeJSONToInternalStorage("oids-" + categoryId, Context.MODE_PRIVATE, arrayToSave.toString().getBytes()))
					writeLastModifiedToInternalStorage(categoryId);
				arrayToSort.clear();
				Log.d(TAG, "updateCategory(): all saved : update sucessful");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "updateCategory(): nothing saved: no update necessary");
		}
	}

	public void writeLastModifiedToInternalStorage(String categoryId) {

		long currentTime = System.currentTimeMillis();
		JSONObject currentTimeStamp = new JSONObject();
		// Builds seconds.milliseconds from the 13-digit millisecond clock, e.g. 1400000000123
		// becomes "1400000000.123000"; this relies on the current time having exactly 13 decimal
		// digits and is the format getLastModifiedForCategory reads back and multiplies by 1000.
		String timeStamp = Long.toString(currentTime).substring(0, 10) + "."
				+ Long.toString(currentTime).substring(10, 13) + "000";
		try {
			currentTimeStamp.put("lastmodified", timeStamp);
			writeJSONToInternalStorage("lastmodified-" + categoryId,
					Context.MODE_PRIVATE, currentTimeStamp.toString().getBytes());
		} catch (JSONException e) {
			Log.e(TAG, "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public JSONObject extractAndSaveUsefulPOIData(JSONObject dataO) {
		JSONObject extracted = new JSONObject();
		try {
			String objectId = dataO.getString("id");
			extracted.put("id", objectId);

			String title = dataO.getString("title");
			extracted.put("title", title);
			extracted.put("type", "poi");

			String longitude;
			String latitude;
			try {
				String geometry = dataO.getString("geometry");
				// Geometrie ist im Format Lon,Lat
				int k;
				// Same "lon,lat" split as in prepareJSONToSave, with the same need for a comma.
				for (k = 0; geometry.charAt(k) != ','; k++)
					;
				longitude = geometry.substring(0, k);
				latitude = geometry.substring(k + 1, geometry.length());

			} catch (JSONException e) {
				longitude = "0";
				latitude = "0";
			}

			extracted.put("latitude", latitude);
			extracted.put("longitude", longitude);

			try {
				JSONObject category = dataO.getJSONObject("category");
				String categoryid = category.getString("id");
				extracted.put("categoryid", categoryid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject primaryImage = dataO.getJSONObject("primaryImage");
				String imageId = primaryImage.getString("id");
				extracted.put("imageid", imageId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {

				JSONObject address = dataO.getJSONObject("address");
				extracted.put("address", address);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String phone = dataO.getString("phone");
				extracted.put("phone", phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String fax = dataO.getString("fax");
				extracted.put("fax", fax);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String email = dataO.getString("email");
				extracted.put("email", email);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String homepage = dataO.getString("homepage");
				extracted.put("homepage", homepage);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String longText = dataO.getString("longText");
				extracted.put("longText", longText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject meta = dataO.getJSONObject("meta");
				JSONObject source = meta.getJSONObject("source");
				extracted.put("source", source);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject images = dataO.getJSONObject("images");
				extracted.put("images", images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Each object's details are stored under "details-" plus its id, overwriting any
			// earlier copy.
			writeJSONToInternalStorage("details-" + objectId, Context.MODE_PRIVATE, extracted.toString().getBytes());

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return extracted;
	}

	public JSONObject extractAndSaveUsefulTourData(JSONObject dataO) {
		JSONObject extracted = new JSONObject();

		// The cache directory is created here although it is not used further in this method.
		File cacheDir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		String objectId;
		try {
			objectId = dataO.getString("id");
			extracted.put("id", objectId);
			String title = dataO.getString("title");
			extracted.put("title", title);
			extracted.put("type", "tour");

			try {
				JSONObject primaryImage = dataO.getJSONObject("primaryImage");
				String imageid = primaryImage.getString("id");
				extracted.put("imageid", imageid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject category = dataO.getJSONObject("category");
				String categoryid = category.getString("id");
				extracted.put("categoryid", categoryid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String shortText = dataO.getString("shortText");
				extracted.put("shortText", shortText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		try {
			String longitude;
			String latitude;
			try {
				longitude = dataO.getJSONObject("startingPoint").getString("lon");
				latitude = dataO.getJSONObject("startingPoint").getString("lat");
			} catch (JSONException e) {
				longitude = "0";
				latitude = "0";
			}

			extracted.put("latitude", latitude);
			extracted.put("longitude", longitude);
			try {
				JSONObject rating = dataO.getJSONObject("rating");
				if (rating.has("difficulty")) {
					extracted.put("difficulty", rating.getInt("difficulty"));
				}
				if (rating.has("condition")) {
					extracted.put("condition", rating.getInt("condition"));
				}
				if (rating.has("technique")) {
					extracted.put("technique", rating.getInt("technique"));
				}
				if (rating.has("qualityOfExperience")) {
					extracted.put("qualityOfExperience", rating.getInt("qualityOfExperience"));
				}
				if (rating.has("landscape")) {
					extracted.put("landscape", rating.getInt("landscape"));
				}
				extracted.put("rating", rating);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				double length = dataO.getDouble("length");
				extracted.put("length", length);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject time = dataO.getJSONObject("time");
				extracted.put("time", time.getInt("min"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject elevation = dataO.getJSONObject("elevation");
				if (elevation.has("ascent") && elevation.has("descent")) {
					extracted.put("ascent", elevation.getString("ascent"));
					extracted.put("descent", elevation.getString("descent"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String gettingThere = dataO.getString("gettingThere");
				extracted.put("gettingThere", gettingThere);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String parking = dataO.getString("parking");
				extracted.put("parking", parking);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String publicTransit = dataO.getString("publicTransit");
				extracted.put("publicTransit", publicTransit);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject exposition = dataO.getJSONObject("exposition");
				extracted.put("exposition", exposition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject properties = dataO.getJSONObject("properties");
				extracted.put("properties", properties);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject riskPotential = dataO.getJSONObject("riskPotential");
				extracted.put("riskPotential", riskPotential);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String longText = dataO.getString("longText");
				extracted.put("longText", longText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String directions = dataO.getString("directions");
				extracted.put("directions", directions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String tip = dataO.getString("tip");
				extracted.put("tip", tip);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String equipment = dataO.getString("equipment");
				extracted.put("equipment", equipment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String safetyGuidelines = dataO.getString("safetyGuidelines");
				extracted.put("safetyGuidelines", safetyGuidelines);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String additionalInformation = dataO.getString("additionalInformation");
				extracted.put("additionalInformation", additionalInformation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String author = dataO.getString("author");
				extracted.put("author", author);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject source = dataO.getJSONObject("source");
				extracted.put("source", source);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject meta = dataO.getJSONObject("meta");
				extracted.put("meta", meta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String geometry = dataO.getString("geometry");
				extracted.put("geometry", geometry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject pois = dataO.getJSONObject("pois");
				extracted.put("pois", pois);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject images = dataO.getJSONObject("images");
				extracted.put("images", images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject elevationProfile = dataO.getJSONObject("elevationProfile");
				extracted.put("elevationProfile", elevationProfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			writeJSONToInternalStorage("details-" + objectId,
					Context.MODE_PRIVATE, extracted.toString().getBytes());

			return extracted;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Methode addToMerkzettel(): Fügt das mitgegebene JSONObjekt in den
	 * Merkzettel hinzu, sortiert diesen alphabetisch und speichert ihn im
	 * internen Speicher. Der Merkzettel ist ein JSONArray aus Objekten wie:
	 * 
	 * <pre>
	 * 		{
	 * 			"title":"name des Objekts in der UI", 
	 * 			"categoryid": "Kategorie", 
	 * 			"id": "ID in der API", 
	 * 			"..." (je nach Darstellung in der Liste)
	 * 		}
	 * </pre>
	 * 
	 * 
	 * @param jsonObject
	 *            das jsonObject das der Merkzettel beinhalten soll.
	 */
	public void addToMerkzettel(JSONObject jsonObject) {
		try {
			JSONObject toSave = new JSONObject();
			// These six fields are required; if any is missing nothing is added and the list stays
			// unchanged.
			toSave.put("title", jsonObject.getString("title"));
			toSave.put("id", jsonObject.getString("id"));
			toSave.put("type", jsonObject.getString("type"));
			toSave.put("latitude", jsonObject.getString("latitude"));
			toSave.put("longitude", jsonObject.getString("longitude"));
			toSave.put("categoryid", jsonObject.getString("categoryid"));

			try {
				toSave.put("imageid", jsonObject.getString("imageid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				toSave.put("difficulty", jsonObject.getInt("difficulty"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				toSave.put("length", jsonObject.getDouble("length"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				toSave.put("time", jsonObject.getInt("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray merkzettel;
			try {
				// A missing list starts a new one; a corrupt list returns null and the put below
				// then throws NullPointerException.
				merkzettel = recieveJSONArrayFromInternalStorage("merkzettel");

			} catch (IOException e) {
				// Erstelle einen neuen Merkzettel, falls noch keiner
				// gespeichert ist
				e.printStackTrace();
				Log.d(TAG, "addToMerkzettel(): merkzettel not found -> creating a new one");
				merkzettel = new JSONArray();
			}
			// Add new Object to merkzettel
			merkzettel.put(toSave);

			// Sort Merkzettel
			ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();
			for (int i = 0; i < merkzettel.length(); i++) {
				arrayToSort.add(merkzettel.getJSONObject(i));
			}
			Collections.sort(arrayToSort, new JSONAlphabetComparator());
			JSONArray arrayToSave = new JSONArray();
			for (JSONObject j : arrayToSort) {
				arrayToSave.put(j);
			}

			// Put Merkzettel (JSONArray) in the internal storage
			writeJSONToInternalStorage("merkzettel", Context.MODE_PRIVATE,
					arrayToSave.toString().getBytes());
			arrayToSort.clear();
		} catch (JSONException e) {
			Log.e(TAG, "addToMerkzettel(): this should never happen :)");
			e.printStackTrace();
		}
	}

	/**
	 * Methode removeFromMerkzettel(): prüft ob das gegebene Objekt im
	 * Merkzettel enthalten ist. Falls ja wird es entfernt und der Merkzettel
	 * zurück in den internen Speicher geschrieben.
	 * 
	 * @param toRemove
	 *            das zu entfernende Objekt
	 */
	public void removeFromMerkzettel(JSONObject toRemove) {
		JSONArray merkzettel;
		try {
			merkzettel = recieveJSONArrayFromInternalStorage("merkzettel");
			JSONArray merkzettelNew = new JSONArray();

			String id = toRemove.getString("id");
			for (int i = 0; i < merkzettel.length(); i++) {
				JSONObject tmp = merkzettel.getJSONObject(i);
				String idTmp = tmp.getString("id");
				// Removes every entry with the id, including duplicates; order is preserved so the
				// list stays sorted.
				if (!idTmp.equals(id)) {
					merkzettelNew.put(tmp);
				}
			}
			writeJSONToInternalStorage("merkzettel", Context.MODE_PRIVATE,
					merkzettelNew.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "removeFromMerkzettel(): merkzettel not found: this should never happen :)");
			e.printStackTrace();
		}

	}

	/**
	 * Methode isInMerkzettel(): prüft anhand der übergebenen Id, ob das
	 * gegebene Objekt mit dieser Id im Merkzettel enthalten ist.
	 * 
	 * @param jsonObject
	 *            das zu prüfende Objekt
	 * @return true falls das Objekt im Merkzettel enthalten ist, false falls
	 *         nicht oder falls kein Merkzettel existiert
	 */
	public boolean isInMerkzettel(JSONObject jsonObject) {
		try {
			JSONArray merkzettel = recieveJSONArrayFromInternalStorage("merkzettel");
			String id = jsonObject.getString("id");
			for (int i = 0; i < merkzettel.length(); i++) {
				String idTmp = merkzettel.getJSONObject(i).getString("id");
				if (idTmp.equals(id)) {
					return true;
				}
			}
			Log.d(TAG, "isInMerkzettel(): object not in merkzettel");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "isInMerkzettel(): merkzettel not found");
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * searchOnWeb(): Fragt die Suche der Api in der Kategorie @param categoryId
	 * nach @param searchString ab.
	 * @param searchString Beschreibt den String nach dem gesucht wird
	 * @return die Antwort des Servers mit den gefundenen Objekten,
	 * null falls ein Fehler aufgetreten ist.
	 */
	public JSONObject searchOnWeb(String searchString, String categoryId) {
		// The search string is inserted without URL encoding, so spaces or '&' change the request.
		JSONObject searchResult = recieveJSONObjectFromWeb("/search/" + categoryId + "?q=" + searchString);
		
		return searchResult;
		
	}

}
