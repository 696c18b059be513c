package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;

interface IQkApiService
{
    @POST( "users/current_user_games{reloadSuffix}" )
    Call<JSONObject> getActiveGames( String reloadSuffix );

    @GET( "stats/my_stats")
    Call<JSONObject> getUserStats();

    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUserByVkId( String vkId,
                                       String username,
                                       String password,
                                       String vkToken,
                                       String gender );

    @FormUrlEncoded
    @POST( "users/create" )
    Call<JSONObject> createUser( String username,
                                 String password,
                                 String email,
                                 String gender,
                                 String studentReferralKey );

    @FormUrlEncoded
    @POST( "users/login" )
    Call<JSONObject> login( String username,
                            String password) ;

    @FormUrlEncoded
    @POST( "users/login" )
    Call<JSONObject> loginUsingEmail(String email,
                                     String password);

    @FormUrlEncoded
    @POST( "users/current_user_games_f" )
    Call<JSONObject> autoLogin( String facebookId,
                                String facebookToken );

    @POST( "tv/create_tv_user" )
    Call<JSONObject> createTvUser() ;

    @FormUrlEncoded
    @POST( "users/login_facebook_user" )
    Call<JSONObject> loginUsingFacebook( String facebookId,
                                         String facebookToken );

    @FormUrlEncoded
    @POST( "users/login_vk_user" )
    Call<JSONObject> loginUsingVk( String vkId,
                                         String vkToken );

    @FormUrlEncoded
    @POST( "users/add_device_token_android" )
    Call<JSONObject> updateRegistrationId( String userId,
                                           String registrationId);

    @POST( "users/remove_facebook_connection" )
    Call<JSONObject> removeFacebookId();

    @POST( "users/remove_vk_connection" )
    Call<JSONObject> removeVkId();

    @FormUrlEncoded
    @POST( "games/short_games" )
    Call<JSONObject> getGames( String username );

    @GET( "quizzes/" )
    Call<JSONObject> getQuiz( String quizId );

    @GET( "quizzes/friends_toplist" )
    Call<JSONObject> getFriendsQuizTopList( String quizId,
                                            String username );
    @GET("quizzes/yearly_friends_toplist")
    Call<JSONObject> getYearlyFriendsQuizTopLost( String quizId,
                                                  String username);

    @GET( "quizzes/global_toplist" )
    Call<JSONObject> getGlobalQuizTopList( String quizId );

    @FormUrlEncoded
    @POST( "quizzes/my_answers" )
    Call<JSONObject> postQuizAnswers( String quizId,
                                                String userAccuracy,
                                                String fullValue);

    @FormUrlEncoded
    @POST( "users/update_avatar" )
    Call<JSONObject> updateAvatarCode( String code );

    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettings( String newUsername,
                           String newPassword,
                           String email,
                           String gender,
                           String newAvatarCode,
                           String studentReferralKey);

    @FormUrlEncoded
    @POST( "users/update_user" )
    Call<JSONObject> updateUserSettingsVk(String vkId,
                                          String newUsername,
                                          String newPassword,
                                          String email,
                                          String gender,
                                          String newAvatarCode);

    @GET( "users/top_list_rating" )
    Call<JSONObject> getTopList() ;

    @GET( "users/top_list_rating_lifelines" )
    Call<JSONObject> getTopListLifelines() ;

    @GET( "users/top_list_writers" )
    Call<JSONObject> getWritersTopList() ;

    @FormUrlEncoded
    @POST( "games/create_game" )
    Call<JSONObject> startNewGame( String username,
                                   String opponentUsername );

    @FormUrlEncoded
    @POST( "games/start_random_game" )
    Call<JSONObject> startNewRandomGame( String username );

    @POST( "games/start_bot_game" )
    Call<JSONObject> startNewBotGame();

    @FormUrlEncoded
    @POST( "games/send_message" )
    Call<JSONObject> postMessage( String gameId,
                                                String message );

    @FormUrlEncoded
    @POST( "games/accept" )
    Call<JSONObject> processGameRequest( String gameId,
                                                   String username );

    @FormUrlEncoded
    @POST( "users/promo_code" )
    Call<JSONObject> postPromotionalCode( String promoCode );

    @FormUrlEncoded
    @POST( "games/give_up" )
    Call<JSONObject> giveUpGame( String username );

    @FormUrlEncoded
    @POST( "games{reloadSuffix}" )
    Call<JSONObject> loadGame( String gameId,
                               String reloadSuffix );

    @FormUrlEncoded
    @POST( "games/upload_round_answers" )
    Call<JSONObject> uploadRound( String gameId,
                                  String username,
                                  String answer1,
                                  String answer2,
                                  String answer3,
                                  String fullValue,
                                  String message);

    @FormUrlEncoded
    @POST( "users/add_coins_android" )
    Call<JSONObject> addCoins ( String username,
                                String coins );

    @FormUrlEncoded
    @POST( "users/add_blocked" )
    Call<JSONObject> addBlockedUser ( String username );

    @FormUrlEncoded
    @POST( "users/remove_blocked" )
    Call<JSONObject> removeBlockedUser ( String username );

    @FormUrlEncoded
    @POST( "users/add_friend" )
    Call<JSONObject> addFriend ( String newFriendUsername );

    @FormUrlEncoded
    @POST( "users/remove_friend" )
    Call<JSONObject> removeFriend ( String newFriendUsername );

    @FormUrlEncoded
    @POST( "users/find_user" )
    Call<JSONObject> searchForUser( String usernameToSearchFor );

    @GET( "users/find_suggested_opponents" )
    Call<JSONObject> findSuggestedOpponents();

    @FormUrlEncoded
    @POST( "users/find_users_vk" )
    Call<JSONObject> searchForVkUsers(String vkIds,
                                      String vkToken);

    @FormUrlEncoded
    @POST( "users/find_users_facebook" )
    Call<JSONObject> searchForFacebookUsers(String fbIds,
                                            String fbToken);

    @GET( "web/categories" )
    Call<JSONObject> getCategories();

    @Multipart
    @POST( "web/write_question" )
    Call<JSONObject> postQuestion( String username,
                                   String category,
                                   String subcategory,
                                   String question,
                                   String correctAnswer,
                                   String wrongAnswer1,
                                   String wrongAnswer2,
                                   String wrongAnswer3,
                                   String extra,
                                   String adUnitId,
                                   Map<String, RequestBody> images);

    @GET( "stats/my_game_stats" )
    Call<JSONObject> getGameStats();

    @FormUrlEncoded
    @POST( "users/request_pin_email" )
    Call<JSONObject> requestLoginPin( String email);

    @FormUrlEncoded
    @POST( "users/forgot_pwd" )
    Call<JSONObject> resetPassword( String email );

    @FormUrlEncoded
    @POST( "web/report_question" )
    Call<JSONObject> reportQuestion( String questionId,
                                     String reportReason,
                                     String answer1,
                                     String answer2,
                                     String answer3,
                                     String answer4,
                                     String timeline,
                                     String id,
                                     String username,
                                     String answerValue);

    @FormUrlEncoded
    @POST( "users/give_premium" )
    Call<JSONObject> givePremium(String username,
                                 String sku,
                                 String orderId,
                                 String purchaseToken);

    @GET( "crowdquestions/complaint_types" )
    Call<JSONObject> getComplaintTypes();

    @FormUrlEncoded
    @POST( "crowdquestions/vote" )
    Call<JSONObject> postCqmVote(String username,
                                 String questionId,
                                 String correct,
                                 String chosenAnswer,
                                 String complaintType,
                                 String complaintMessage);

    @GET( "crowdquestions/questions" )
    Call<JSONObject> getQuestionsToRate();

    @GET( "crowdquestions/my_declined_questions" )
    Call<JSONObject> getDeclinedQuestions( String username);

    @GET( "crowdquestions/my_unrated_questions" )
    Call<JSONObject> getUnratedQuestions( String username);

    @GET( "crowdquestions/my_crowd_approved_questions" )
    Call<JSONObject> getCrowdApprovedQuestions( String username);

    @GET( "crowdquestions/my_editor_approved_questions" )
    Call<JSONObject> getEditorApprovedQuestions( String username);

    @GET( "users/enterprise_settings" )
    Call<JSONObject> getEnterpriseSettings();

    @FormUrlEncoded
    @POST( "users/can_give_premium" )
    Call<JSONObject> canGivePremium(String receiverFacebookId);

    @FormUrlEncoded
    @POST( "crowdquestions/cancel_submitted_question" )
    Call<JSONObject> cancelSubmittedQuestion( String questionId);
}
