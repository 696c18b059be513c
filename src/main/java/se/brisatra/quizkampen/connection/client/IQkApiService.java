/*
 * Retrofit service interface declaring the game server's HTTP endpoints; each method builds one
 * Call whose result is a JSONObject, the type QkCallback handles. No path has a leading slash, so
 * each resolves relative to the base URL of the Retrofit instance that creates the service.
 * @FormUrlEncoded POSTs send their @Field arguments as form fields, GETs send @Query arguments in
 * the query string, and postQuestion sends multipart parts. The interface is package-private, so
 * only classes in the client package can refer to it.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

interface IQkApiService
{
    /**
     * The reloadSuffix argument is appended directly after current_user_games with no separator,
     * so the caller picks the exact route.
     */
    @POST( "users/current_user_games{reloadSuffix}" )
    Call<JSONObject> getActiveGames( @Path( "reloadSuffix" ) String reloadSuffix );

    @GET( "stats/my_stats")
    Call<JSONObject> getUserStats();

    /**
     * Shares users/create with createUser; the only difference is that the social id goes out as
     * vk_id instead of facebook_id.
     */
    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUserByVkId( @Field( "name" ) String name,
                                       @Field( "email" ) String email,
                                       @Field( "vk_id" ) String vkId,
                                       @Field( "pwd" ) String password,
                                       @Field( "access_token" ) String accessToken );

    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUser( @Field( "name" ) String username,
                                 @Field( "email" ) String email,
                                 @Field( "facebook_id" ) String facebookId,
                                 @Field( "pwd" ) String password,
                                 @Field( "access_token" ) String accessToken );

    /**
     * Two logins share users/login: this one sends the name, loginUsingEmail sends the email, and
     * both send pwd.
     */
    @FormUrlEncoded
    @POST( "users/login" )
    Call<JSONObject> login( @Field( "name" ) String username,
                            @Field( "pwd" ) String password) ;

    @FormUrlEncoded
    @POST( "users/login" )
    Call<JSONObject> loginUsingEmail(@Field( "email" ) String email,
                                     @Field( "pwd" ) String password);

    @FormUrlEncoded
    @POST( "users/current_user_games_f" )
    Call<JSONObject> autoLogin( @Field( "device_token" ) String deviceToken,
                                @Field( "user_id" ) String userId );

    @POST( "tv/create_tv_user" )
    Call<JSONObject> createTvUser() ;

    /**
     * Facebook and VK logins use separate paths, each sending that network's user id and access
     * token.
     */
    @FormUrlEncoded
    @POST( "users/login_facebook_user" )
    Call<JSONObject> loginUsingFacebook( @Field( "facebook_id" ) String facebookId,
                                         @Field( "access_token" ) String facebookToken );

    @FormUrlEncoded
    @POST( "users/login_vk_user" )
    Call<JSONObject> loginUsingVk( @Field( "vk_id" ) String vkId,
                                         @Field( "access_token" ) String vkToken );

    /**
     * device_type is sent as whatever string the caller passes; nothing here fixes its value.
     */
    @FormUrlEncoded
    @POST( "users/add_device_token_android" )
    Call<JSONObject> updateRegistrationId( @Field( "device_token" ) String deviceToken,
                                           @Field( "device_type" ) String deviceType);

    @POST( "users/remove_facebook_connection" )
    Call<JSONObject> removeFacebookId();

    @POST( "users/remove_vk_connection" )
    Call<JSONObject> removeVkId();

    /**
     * gids is a single string, so the caller must join several game ids into one value.
     */
    @FormUrlEncoded
    @POST( "games/short_games" )
    Call<JSONObject> getGames( @Field( "gids" ) String gameIds );

    /**
     * The path ends in a slash, so the request goes to quizzes/ with quiz_id in the query string.
     */
    @GET( "quizzes/" )
    Call<JSONObject> getQuiz( @Query( "quiz_id" ) String quizId );

    /**
     * fids carries all friend ids as one string; getYearlyFriendsQuizTopLost sends the same field
     * with a year instead of a quiz id.
     */
    @GET( "quizzes/friends_toplist" )
    Call<JSONObject> getFriendsQuizTopList( @Query( "quiz_id" ) String quizId,
                                            @Query( "fids" ) String friendIds );
    @GET("quizzes/yearly_friends_toplist")
    Call<JSONObject> getYearlyFriendsQuizTopLost( @Query( "year" ) String year,
                                                  @Query( "fids" ) String friendIds);

    @GET( "quizzes/global_toplist" )
    Call<JSONObject> getGlobalQuizTopList( @Query( "quiz_id" ) String quizId );

    /**
     * answer_dicts and give_up are plain strings, so the caller serializes the answers and the
     * flag before the call.
     */
    @FormUrlEncoded
    @POST( "quizzes/my_answers" )
    Call<JSONObject> postQuizAnswers( @Field( "quiz_id" ) String quizId,
                                                @Field( "answer_dicts" ) String answerDicts,
                                                @Field( "give_up" ) String giveUp);

    @FormUrlEncoded
    @POST( "users/update_avatar" )
    Call<JSONObject> updateAvatarCode( @Field( "avatar_code" ) String code );

    /**
     * updateUserSettings and updateUserSettingsVk both post to users/update_user and differ only
     * in facebook_id versus vk_id; null arguments are dropped, so only non-null fields reach the
     * server.
     */
    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettings( @Field( "name" ) String newUsername,
                           @Field( "email" ) String newEmail,
                           @Field( "facebook_id" ) String newFacebookId,
                           @Field( "pwd" ) String newPassword,
                           @Field( "access_token" ) String accessToken,
                           @Field( "tagline" ) String tagLine);

    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettingsVk(@Field( "name" ) String newUsername,
                                          @Field( "email" ) String newEmail,
                                          @Field( "vk_id" ) String newVkId,
                                          @Field( "pwd" ) String newPassword,
                                          @Field( "access_token" ) String accessToken,
                                          @Field( "tagline" ) String tagLine);

    /**
     * Three leaderboard GETs with no parameters: rating, rating with lifelines, and question
     * writers.
     */
    @GET( "users/top_list_rating" )
    Call<JSONObject> getTopList() ;

    @GET( "users/top_list_rating_lifelines" )
    Call<JSONObject> getTopListLifelines() ;

    @GET( "users/top_list_writers" )
    Call<JSONObject> getWritersTopList() ;

    /**
     * mode is sent as a string for both direct and random game creation; startNewGame also sends
     * the chosen opponent.
     */
    @FormUrlEncoded
    @POST( "games/create_game" )
    Call<JSONObject> startNewGame( @Field( "opponent_id" ) String opponentId,
                                   @Field( "mode" ) String mode );

    @FormUrlEncoded
    @POST( "games/start_random_game" )
    Call<JSONObject> startNewRandomGame( @Field( "mode" ) String mode );

    @POST( "games/start_bot_game" )
    Call<JSONObject> startNewBotGame();

    @FormUrlEncoded
    @POST( "games/send_message" )
    Call<JSONObject> postMessage( @Field( "game_id" ) String gameId,
                                                @Field( "text" ) String message );

    /**
     * accept is a string field, so the caller encodes the answer as text alongside the game id.
     */
    @FormUrlEncoded
    @POST( "games/accept" )
    Call<JSONObject> processGameRequest( @Field( "accept" ) String accept,
                                                   @Field( "game_id" ) String gameId );

    @FormUrlEncoded
    @POST( "users/promo_code" )
    Call<JSONObject> postPromotionalCode( @Field( "code" ) String promoCode );

    @FormUrlEncoded
    @POST( "games/give_up" )
    Call<JSONObject> giveUpGame( @Field( "game_id" ) String gameId );

    /**
     * As in getActiveGames, reloadSuffix is appended to games with no slash; gids names the game
     * to load.
     */
    @FormUrlEncoded
    @POST( "games{reloadSuffix}" )
    Call<JSONObject> loadGame( @Field( "gids" ) String gameId,
                               @Path( "reloadSuffix" ) String reloadSuffix );

    /**
     * All seven round fields are strings, so the caller serializes the answers, question types,
     * lifelines and log; is_image_question_disabled is likewise sent as text.
     */
    @FormUrlEncoded
    @POST( "games/upload_round_answers" )
    Call<JSONObject> uploadRound( @Field( "answers" ) String answers,
                                  @Field( "question_types" ) String questionTypes,
                                  @Field( "is_image_question_disabled" ) String isImageQuestionDisabled,
                                  @Field( "lifelines" ) String lifelines,
                                  @Field( "game_id" ) String gameId,
                                  @Field( "cat_choice" ) String categoryChoice,
                                  @Field( "log" ) String log);

    /**
     * Form field names come from the annotations, not from the Java parameter names: the first
     * argument is sent as data and the second as signature.
     */
    @FormUrlEncoded
    @POST( "users/add_coins_android" )
    Call<JSONObject> addCoins ( @Field( "data" ) String username,
                                @Field( "signature" ) String coins );

    /**
     * Friend and block lists each have add and remove endpoints keyed by a single user id.
     */
    @FormUrlEncoded
    @POST( "users/add_blocked" )
    Call<JSONObject> addBlockedUser ( @Field( "blocked_id" ) String blockedId );

    @FormUrlEncoded
    @POST( "users/remove_blocked" )
    Call<JSONObject> removeBlockedUser ( @Field( "blocked_id" ) String blockedId );

    @FormUrlEncoded
    @POST( "users/add_friend" )
    Call<JSONObject> addFriend ( @Field( "friend_id" ) String friendId );

    @FormUrlEncoded
    @POST( "users/remove_friend" )
    Call<JSONObject> removeFriend ( @Field( "friend_id" ) String friendId );

    @FormUrlEncoded
    @POST( "users/find_user" )
    Call<JSONObject> searchForUser( @Field( "opponent_name" ) String usernameToSearchFor );

    @GET( "users/find_suggested_opponents" )
    Call<JSONObject> findSuggestedOpponents();

    /**
     * Both social searches send the ids as one string plus that network's access token, under
     * vk_id or fids.
     */
    @FormUrlEncoded
    @POST( "users/find_users_vk" )
    Call<JSONObject> searchForVkUsers(@Field( "vk_id" ) String vkIds,
                                      @Field( "access_token" ) String vkToken);

    @FormUrlEncoded
    @POST( "users/find_users_facebook" )
    Call<JSONObject> searchForFacebookUsers(@Field( "fids" ) String fbIds,
                                            @Field( "access_token" ) String fbToken);

    @GET( "web/categories" )
    Call<JSONObject> getCategories();

    @Multipart
    @POST( "web/write_question" )
    Call<JSONObject> postQuestion( @Part( "question" ) String question,
                                   @Part( "correct" ) String correct,
                                   @Part( "wrong1" ) String wrong1,
                                   @Part( "wrong2" ) String wrong2,
                                   @Part( "wrong3" ) String wrong3,
                                   @Part( "cat_id" ) String categoryId,
                                   @Part( "name" ) String name,
                                   @Part( "user_id" ) String userId,
                                   @Part( "image" ) String image,
                                   @Part( "type" ) String type,
                                   @PartMap Map<String, RequestBody> images);

    @GET( "stats/my_game_stats" )
    Call<JSONObject> getGameStats();

    /**
     * requestLoginPin and resetPassword both send only an email, to different paths.
     */
    @FormUrlEncoded
    @POST( "users/request_pin_email" )
    Call<JSONObject> requestLoginPin( @Field( "email" ) String email);

    @FormUrlEncoded
    @POST( "users/forgot_pwd" )
    Call<JSONObject> resetPassword( @Field( "email" ) String email );

    /**
     * The four error fields are separate strings, so the caller encodes each flag as text;
     * timestamp is also passed in as a string.
     */
    @FormUrlEncoded
    @POST( "web/report_question" )
    Call<JSONObject> reportQuestion( @Field( "user_id" ) String userId,
                                     @Field( "name" ) String name,
                                     @Field( "comment" ) String comment,
                                     @Field( "timestamp" ) String timestamp,
                                     @Field( "q_id" ) String questionId,
                                     @Field( "factual_error" ) String factualError,
                                     @Field( "spelling_error" ) String spellingError,
                                     @Field( "category_error" ) String categoryError,
                                     @Field( "inappropriate_error" ) String inappropriateError,
                                     @Field( "question_type" ) String questionType);

    /**
     * As in addCoins, wire names differ from parameter names: username goes out as receiver_id,
     * sku as token, orderId as data and purchaseToken as signature.
     */
    @FormUrlEncoded
    @POST( "users/give_premium" )
    Call<JSONObject> givePremium(@Field( "receiver_id" ) String username,
                                 @Field( "token" ) String sku,
                                 @Field( "data" ) String orderId,
                                 @Field( "signature" ) String purchaseToken);

    @GET( "crowdquestions/complaint_types" )
    Call<JSONObject> getComplaintTypes();

    @FormUrlEncoded
    @POST( "crowdquestions/vote" )
    Call<JSONObject> postCqmVote(@Field( "q_id" ) String questionId,
                                 @Field( "stars" ) String stars,
                                 @Field( "time" ) String time,
                                 @Field( "answer" ) String answer,
                                 @Field( "complaints" ) String complaints,
                                 @Field( "no_complaints" ) String noComplaints);

    @GET( "crowdquestions/questions" )
    Call<JSONObject> getQuestionsToRate();

    /**
     * These four question lists are paged by a page query value passed as a string.
     */
    @GET( "crowdquestions/my_declined_questions" )
    Call<JSONObject> getDeclinedQuestions( @Query( "page" ) String page);

    @GET( "crowdquestions/my_unrated_questions" )
    Call<JSONObject> getUnratedQuestions( @Query( "page" ) String page);

    @GET( "crowdquestions/my_crowd_approved_questions" )
    Call<JSONObject> getCrowdApprovedQuestions( @Query( "page" ) String page);

    @GET( "crowdquestions/my_editor_approved_questions" )
    Call<JSONObject> getEditorApprovedQuestions( @Query( "page" ) String page);

    @GET( "users/enterprise_settings" )
    Call<JSONObject> getEnterpriseSettings();

    /**
     * Posts receiver_id, the same field name that givePremium sends.
     */
    @FormUrlEncoded
    @POST( "users/can_give_premium" )
    Call<JSONObject> canGivePremium(@Field( "receiver_id" ) String receiverFacebookId);

    /**
     * Sends only the question id, under q_id, the field name that reportQuestion and postCqmVote
     * also use.
     */
    @FormUrlEncoded
    @POST( "crowdquestions/cancel_submitted_question" )
    Call<JSONObject> cancelSubmittedQuestion( @Field( "q_id" ) String questionId);
}
