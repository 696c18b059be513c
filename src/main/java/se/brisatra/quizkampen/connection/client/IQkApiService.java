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
    @POST( "users/current_user_games{reloadSuffix}" )
    Call<JSONObject> getActiveGames( @Path( "reloadSuffix" ) String reloadSuffix );

    @GET( "stats/my_stats")
    Call<JSONObject> getUserStats();

    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUserByVkId( @Field( "name" ) String vkId,
                                       @Field( "email" ) String username,
                                       @Field( "vk_id" ) String password,
                                       @Field( "pwd" ) String vkToken,
                                       @Field( "access_token" ) String gender );

    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUser( @Field( "name" ) String username,
                                 @Field( "email" ) String password,
                                 @Field( "facebook_id" ) String email,
                                 @Field( "pwd" ) String gender,
                                 @Field( "access_token" ) String studentReferralKey );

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
    Call<JSONObject> autoLogin( @Field( "device_token" ) String facebookId,
                                @Field( "user_id" ) String facebookToken );

    @POST( "tv/create_tv_user" )
    Call<JSONObject> createTvUser() ;

    @FormUrlEncoded
    @POST( "users/login_facebook_user" )
    Call<JSONObject> loginUsingFacebook( @Field( "facebook_id" ) String facebookId,
                                         @Field( "access_token" ) String facebookToken );

    @FormUrlEncoded
    @POST( "users/login_vk_user" )
    Call<JSONObject> loginUsingVk( @Field( "vk_id" ) String vkId,
                                         @Field( "access_token" ) String vkToken );

    @FormUrlEncoded
    @POST( "users/add_device_token_android" )
    Call<JSONObject> updateRegistrationId( @Field( "device_token" ) String userId,
                                           @Field( "device_type" ) String registrationId);

    @POST( "users/remove_facebook_connection" )
    Call<JSONObject> removeFacebookId();

    @POST( "users/remove_vk_connection" )
    Call<JSONObject> removeVkId();

    @FormUrlEncoded
    @POST( "games/short_games" )
    Call<JSONObject> getGames( @Field( "gids" ) String username );

    @GET( "quizzes/" )
    Call<JSONObject> getQuiz( @Query( "quiz_id" ) String quizId );

    @GET( "quizzes/friends_toplist" )
    Call<JSONObject> getFriendsQuizTopList( @Query( "quiz_id" ) String quizId,
                                            @Query( "fids" ) String username );
    @GET("quizzes/yearly_friends_toplist")
    Call<JSONObject> getYearlyFriendsQuizTopLost( @Query( "year" ) String quizId,
                                                  @Query( "fids" ) String username);

    @GET( "quizzes/global_toplist" )
    Call<JSONObject> getGlobalQuizTopList( @Query( "quiz_id" ) String quizId );

    @FormUrlEncoded
    @POST( "quizzes/my_answers" )
    Call<JSONObject> postQuizAnswers( @Field( "quiz_id" ) String quizId,
                                                @Field( "answer_dicts" ) String userAccuracy,
                                                @Field( "give_up" ) String fullValue);

    @FormUrlEncoded
    @POST( "users/update_avatar" )
    Call<JSONObject> updateAvatarCode( @Field( "avatar_code" ) String code );

    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettings( @Field( "name" ) String newUsername,
                           @Field( "email" ) String newPassword,
                           @Field( "facebook_id" ) String email,
                           @Field( "pwd" ) String gender,
                           @Field( "access_token" ) String newAvatarCode,
                           @Field( "tagline" ) String studentReferralKey);

    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettingsVk(@Field( "name" ) String vkId,
                                          @Field( "email" ) String newUsername,
                                          @Field( "vk_id" ) String newPassword,
                                          @Field( "pwd" ) String email,
                                          @Field( "access_token" ) String gender,
                                          @Field( "tagline" ) String newAvatarCode);

    @GET( "users/top_list_rating" )
    Call<JSONObject> getTopList() ;

    @GET( "users/top_list_rating_lifelines" )
    Call<JSONObject> getTopListLifelines() ;

    @GET( "users/top_list_writers" )
    Call<JSONObject> getWritersTopList() ;

    @FormUrlEncoded
    @POST( "games/create_game" )
    Call<JSONObject> startNewGame( @Field( "opponent_id" ) String username,
                                   @Field( "mode" ) String opponentUsername );

    @FormUrlEncoded
    @POST( "games/start_random_game" )
    Call<JSONObject> startNewRandomGame( @Field( "mode" ) String username );

    @POST( "games/start_bot_game" )
    Call<JSONObject> startNewBotGame();

    @FormUrlEncoded
    @POST( "games/send_message" )
    Call<JSONObject> postMessage( @Field( "game_id" ) String gameId,
                                                @Field( "text" ) String message );

    @FormUrlEncoded
    @POST( "games/accept" )
    Call<JSONObject> processGameRequest( @Field( "accept" ) String gameId,
                                                   @Field( "game_id" ) String username );

    @FormUrlEncoded
    @POST( "users/promo_code" )
    Call<JSONObject> postPromotionalCode( @Field( "code" ) String promoCode );

    @FormUrlEncoded
    @POST( "games/give_up" )
    Call<JSONObject> giveUpGame( @Field( "game_id" ) String username );

    @FormUrlEncoded
    @POST( "games{reloadSuffix}" )
    Call<JSONObject> loadGame( @Field( "gids" ) String gameId,
                               @Path( "reloadSuffix" ) String reloadSuffix );

    @FormUrlEncoded
    @POST( "games/upload_round_answers" )
    Call<JSONObject> uploadRound( @Field( "answers" ) String gameId,
                                  @Field( "question_types" ) String username,
                                  @Field( "is_image_question_disabled" ) String answer1,
                                  @Field( "lifelines" ) String answer2,
                                  @Field( "game_id" ) String answer3,
                                  @Field( "cat_choice" ) String fullValue,
                                  @Field( "log" ) String message);

    @FormUrlEncoded
    @POST( "users/add_coins_android" )
    Call<JSONObject> addCoins ( @Field( "data" ) String username,
                                @Field( "signature" ) String coins );

    @FormUrlEncoded
    @POST( "users/add_blocked" )
    Call<JSONObject> addBlockedUser ( @Field( "blocked_id" ) String username );

    @FormUrlEncoded
    @POST( "users/remove_blocked" )
    Call<JSONObject> removeBlockedUser ( @Field( "blocked_id" ) String username );

    @FormUrlEncoded
    @POST( "users/add_friend" )
    Call<JSONObject> addFriend ( @Field( "friend_id" ) String newFriendUsername );

    @FormUrlEncoded
    @POST( "users/remove_friend" )
    Call<JSONObject> removeFriend ( @Field( "friend_id" ) String newFriendUsername );

    @FormUrlEncoded
    @POST( "users/find_user" )
    Call<JSONObject> searchForUser( @Field( "opponent_name" ) String usernameToSearchFor );

    @GET( "users/find_suggested_opponents" )
    Call<JSONObject> findSuggestedOpponents();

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
    Call<JSONObject> postQuestion( @Part( "question" ) String username,
                                   @Part( "correct" ) String category,
                                   @Part( "wrong1" ) String subcategory,
                                   @Part( "wrong2" ) String question,
                                   @Part( "wrong3" ) String correctAnswer,
                                   @Part( "cat_id" ) String wrongAnswer1,
                                   @Part( "name" ) String wrongAnswer2,
                                   @Part( "user_id" ) String wrongAnswer3,
                                   @Part( "image" ) String extra,
                                   @Part( "type" ) String adUnitId,
                                   @PartMap Map<String, RequestBody> images);

    @GET( "stats/my_game_stats" )
    Call<JSONObject> getGameStats();

    @FormUrlEncoded
    @POST( "users/request_pin_email" )
    Call<JSONObject> requestLoginPin( @Field( "email" ) String email);

    @FormUrlEncoded
    @POST( "users/forgot_pwd" )
    Call<JSONObject> resetPassword( @Field( "email" ) String email );

    @FormUrlEncoded
    @POST( "web/report_question" )
    Call<JSONObject> reportQuestion( @Field( "user_id" ) String questionId,
                                     @Field( "name" ) String reportReason,
                                     @Field( "comment" ) String answer1,
                                     @Field( "timestamp" ) String answer2,
                                     @Field( "q_id" ) String answer3,
                                     @Field( "factual_error" ) String answer4,
                                     @Field( "spelling_error" ) String timeline,
                                     @Field( "category_error" ) String id,
                                     @Field( "inappropriate_error" ) String username,
                                     @Field( "question_type" ) String answerValue);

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
    Call<JSONObject> postCqmVote(@Field( "q_id" ) String username,
                                 @Field( "stars" ) String questionId,
                                 @Field( "time" ) String correct,
                                 @Field( "answer" ) String chosenAnswer,
                                 @Field( "complaints" ) String complaintType,
                                 @Field( "no_complaints" ) String complaintMessage);

    @GET( "crowdquestions/questions" )
    Call<JSONObject> getQuestionsToRate();

    @GET( "crowdquestions/my_declined_questions" )
    Call<JSONObject> getDeclinedQuestions( @Query( "page" ) String username);

    @GET( "crowdquestions/my_unrated_questions" )
    Call<JSONObject> getUnratedQuestions( @Query( "page" ) String username);

    @GET( "crowdquestions/my_crowd_approved_questions" )
    Call<JSONObject> getCrowdApprovedQuestions( @Query( "page" ) String username);

    @GET( "crowdquestions/my_editor_approved_questions" )
    Call<JSONObject> getEditorApprovedQuestions( @Query( "page" ) String username);

    @GET( "users/enterprise_settings" )
    Call<JSONObject> getEnterpriseSettings();

    @FormUrlEncoded
    @POST( "users/can_give_premium" )
    Call<JSONObject> canGivePremium(@Field( "receiver_id" ) String receiverFacebookId);

    @FormUrlEncoded
    @POST( "crowdquestions/cancel_submitted_question" )
    Call<JSONObject> cancelSubmittedQuestion( @Field( "q_id" ) String questionId);
}
