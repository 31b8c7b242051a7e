package de.mirorix.alpregio.Oy_Mittelberg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class functions to run on background thread - fetch extra data from api for tour
 */
class PopulateTourTemplateTaskRunnable implements Runnable {

	final DetailsTabActivity.PopulateTourTemplateTask task;

	PopulateTourTemplateTaskRunnable(DetailsTabActivity.PopulateTourTemplateTask task) {

		this.task = task;

	}

	@Override
	public void run() {

		JSONObject dataFromWeb, dataO;

		try {

			// get data of tour
			dataFromWeb = task.activity.api.getObjectsDataFromWeb(task.objectId);
			// A null response skips saving; only JSONException is caught, so an empty "tour" array
			// throws out of run.
			if (dataFromWeb != null) {
				// get correct model object in this format: {"tour":[{...}]}
				dataO = dataFromWeb.getJSONArray("tour").getJSONObject(0);
				task.activity.api.extractAndSaveUsefulTourData(dataO);

			}

		} catch (JSONException e) {
			// A malformed response is only logged; nothing is saved and the task just ends.
			e.printStackTrace();
		}

	}

}
