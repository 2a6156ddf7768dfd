/*
 * Requests review data for a list of places and keeps the latest answer in a static list shared
 * through the single instance. fetchReviews looks up the foreground session's account, joins place
 * ids into an "ids" parameter and enqueues an asynchronous gzip GET through ApiClient.
 * ReviewsCallback then parses the body into a ReviewsResponse, replaces the shared list and posts
 * the string "request_reviews_success" on the EventBus it was given.
 */
package com.solnonia.vtlib.poi.review;

import android.accounts.Account;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.poi.map.PoiMapController;
import com.solnonia.vtlib.poi.place.Place;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public final class ReviewsRepository {
   public static final ReviewsRepository instance = new ReviewsRepository();
   /**
    * Static, so every caller sees the same list. It starts empty and is replaced as a whole by
    * setReviews rather than changed in place.
    */
   private static List<ReviewsData> reviews = new ArrayList<>();

   private ReviewsRepository() {
   }

   public final List<ReviewsData> getReviews() {
      return reviews;
   }

   public final void setReviews(List<ReviewsData> reviews) {
      ReviewsRepository.reviews = reviews;
   }

   public final void fetchReviews(EventBus eventBus, List<Place> placeList) {
      VtApplication application = VtApplication.getInstance();
      AppComponent component = application.getAppComponent();
      // If any link from component to account is null, the method ends silently, with no request
      // and no event.
      if(component != null) {
         SessionManager sessionManager = component.getSessionManager();
         if(sessionManager != null) {
            IUserSession session = sessionManager.getForegroundSession();
            if(session != null) {
               Account account = session.getAccount();
               if(account != null) {
                  AppComponent appComponent = application.getAppComponent();
                  ApiClient apiClient = appComponent.getApiClient();
                  appComponent = application.getAppComponent();
                  Gson gson = appComponent.getGson();
                  Map<String, String> params = new HashMap<>();
                  StringBuilder placeIds = new StringBuilder();
                  int count = 0;
                  Iterator<Place> places = placeList.iterator();

                  // Comma-separated ids of at most the configured number of places.
                  while(places.hasNext()) {
                     Place place = places.next();
                     // The limit check runs after next(), so iteration stops at the first place
                     // past the limit. With limit 2 and ids 10, 11 and 12, the text here becomes
                     // "10,11,".
                     if(count >= PoiMapController.constants.getLimit()) {
                        break;
                     }

                     placeIds.append(place.getId());
                     placeIds.append(",");
                     ++count;
                  }

                  CharSequence placeIdChars = placeIds;
                  boolean hasIds = false;
                  if(placeIdChars.length() > 0) {
                     hasIds = true;
                  }

                  if(hasIds) {
                     // Drops the trailing comma, so "10,11," becomes "10,11". With no places, the
                     // parameter is sent as an empty string and the request still goes out.
                     placeIds.deleteCharAt(placeIds.length() - 1);
                  }

                  params.put("ids", placeIds.toString());
                  // enqueue returns at once. The callback runs later on OkHttp's dispatcher
                  // thread, not on the caller's thread.
                  apiClient.newGzipGetCall(account, application.getString(AppResources.StringResources.api_v2_place_review), params).enqueue(new ReviewsRepository.ReviewsCallback(gson, eventBus));
               }
            }
         }
      }

   }

   public static final class ReviewsCallback implements Callback {
      final Gson gson;
      final EventBus eventBus;

      ReviewsCallback(Gson gson, EventBus eventBus) {
         this.gson = gson;
         this.eventBus = eventBus;
      }

      @Override
      public void onFailure(Call call, IOException e) {
         if(e != null) {
            e.printStackTrace();
         }

      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
         // A missing response or body leaves body null, so nothing is parsed and no event is
         // posted.
         String body = null;
         if(response != null) {
            ResponseBody responseBody = response.body();
            if(responseBody != null) {
               body = responseBody.string();
            }
         }

         if(body != null) {
            try {
               ReviewsRepository repository = ReviewsRepository.instance;
               Gson gson = this.gson;
               Type type = (new ReviewsRepository.ReviewsCallback.ReviewsResponseToken()).getType();
               // The shared list takes whatever results the JSON held, or null when the key was
               // absent. A parse failure, or an empty body that Gson reads as null, throws before
               // setReviews runs, so the old list stays and no event is posted.
               repository.setReviews(((ReviewsResponse)gson.fromJson(body, type)).getResults());
               this.eventBus.post("request_reviews_success");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }

      /**
       * Subclassing TypeToken lets getType return ReviewsResponse as the target type for fromJson.
       */
      public static final class ReviewsResponseToken extends TypeToken<ReviewsResponse> {
      }
   }
}
