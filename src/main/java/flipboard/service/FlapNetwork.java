package flipboard.service;

import rx.Observable;

import flipboard.create_magazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FlapNetwork {
    /**
     * The token goes in the query string. The user id comes only from the {uid} segment.
     */
    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * Each element of a List field becomes its own repeated "target" or "link" form pair. An empty
     * list adds no pairs, and null fields are left out.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String message, @Field("service") String service,
            @Field("url") String url, @Field("sectionid") String sectionID, @Field("target") List<String> targets,
            @Field("link") List<MentionLink> links);

    /**
     * The parent field selects the comment being replied to. A null parent leaves the field out,
     * so the reply is posted at top level.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid, @Field("text") String comment,
                                                       @Field("link") List<MentionLink> links,
                                                       @Field("parent") String parent);

    /**
     * The comment id travels as "target", while oid names the item that holds the comment.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String commentID);

    /**
     * Vote on a comment.
     *
     * @param oid  ID of the comment
     * @param vote the vote value
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid,
                                      @Query("vote") String vote);

    /**
     * This is a POST with no body, so both values travel in the query string. The implicitShare
     * value is passed through unchanged.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid,
                                   @Query("implicitShare") String format);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid,
                                     @Query("implicitShare") String format);

    /**
     * Shares its endpoint with addFavorite. The two differ only in the form fields they send: a
     * list of section ids here, and one section with its title and image there.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> favorites);

    /**
     * Adds a single favorite with display metadata. The version query value is sent unchanged with
     * each request.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId,
            @Field("title") String title, @Field("imageURL") String imageURL);

    /**
     * The version value must match the one used by the other carousel favorites calls, so that
     * reads and writes address the same data.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version);

    /**
     * Takes any Iterable, and Retrofit sends each element as a repeated "sections" field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") Iterable<String> favorites);

    /**
     * The from and to values are positions in the carousel list, not section ids.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int from, @Field("toIndex") int to);

    /**
     * Record a negative preference for an entity; undo reverts it.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String negativeType, @Query("entity") String entity,
            @Query("context") String context, @Query("ts") long ts, @Query("undo") boolean undo);

    /**
     * Shorten a section and get a shortened URL back.
     *
     * @param sectionid your section ID
     * @param title     your section title
     * @param image     the URL of an image to show for this page
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid,
            @Field("title") String title,
            @Field("imageUrl") String image,
            @Field("createAction") String createAction);

    /**
     * @param target   does NOT need to be encoded
     * @param magazine name of magazine
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target,
            @Query("value") String visibility,
            @Query("value") String magazine,
            @Query("value") String description,
            @Query("value") boolean contributorsCanInviteOthers);

    /**
     * Check whether a username is available.
     *
     * @param username the username, unencoded.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * The fixed query value states=user is always sent. The revisions value is appended after it.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    /**
     * Lengthen a short URL.
     *
     * @param url the short URL, unencoded
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    /**
     * Fetch the state data for the user.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * Send user-specific state data to the server
     *
     * @param userid   - user ID for a revision update.
     * @param revision incremented revision of this state.
     * @param body     - the deflated user state data
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userid,
                                @Query("revision") Integer revision,
                                @Body RequestBody body);

    /**
     * Follow a user.
     *
     * @param serviceUserid ID of the user to follow
     * @param service       the service to follow the user on
     * @param target        the username of the user to follow
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> serviceUserid,
                                 @Query("service") String service,
                                 @Query("username") String target);

    /**
     * Mirror of follow. The username here does not need to be encoded.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service, @Query("username") String username);

    /**
     * Get activity items related to a list of object identifiers.
     *
     * @param oids item identifiers
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> oids);

    /**
     * Each id in the list becomes its own repeated serviceUserid query pair.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> serviceUserids,
            @Query("service") String service);

    /**
     * Takes the same parameter shape as block, so one list of ids can be used for either call.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service);

    /**
     * Lists blocked users for one service only.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    /**
     * The user id is passed explicitly here. registerNotificationToken takes it from the path
     * instead.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userId,
            @Query("registrationId") String registrationId);

    /**
     * Registers a push token for the user named in the {uid} segment.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationId);

    /**
     * A POST with a form body, even though it only reads a count.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * Shorten a URL
     *
     * @param url the URL
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url);

    /**
     * A POST whose query string carries the feed options and whose body is supplied by the caller.
     * The section ids are one String, so callers join multiple ids themselves.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sectionIds,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int limit,
            @Query("coverSections") String coverSections,
            @Query("apic") String apic,
            @Query("apiv") String apiv,
            @Query("apit") String apit,
            @Body RequestBody body);

    /**
     * The pageKey is marked encoded, so Retrofit inserts it as is. Callers must pass the key
     * already in query-safe form.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String sectionIds,
            @Query("limit") int limit,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("apic") String apic,
            @Query("apiv") String apiv,
            @Query("apit") String apit);

    /**
     * Fetch the list of magazines that this user has contributed to.
     *
     * @param contributorid this contributor
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorid);

    /**
     * Looks up contributors by magazine section id.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    /**
     * Report an item.
     *
     * @param oid    the item ID
     * @param url    the item URL
     * @param target the type of the report
     * @param section the magazine sectionId that this item is to be reported on
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String target);

    /**
     * Report a comment on an item.
     *
     * @param oid   the item ID
     * @param itemUrl  the item URL
     * @param target the type of the report
     * @param section the magazine sectionId that this item is to be reported on
     * @param commentId  the comment ID
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String section, @Query("url") String itemUrl, @Query("type") String target, @Query("commentid") String commentId);

    /**
     * Report this user.
     *
     * @param userid - user to report
     * @param sectionid - source magazine/ curator id of source
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String userid,
            @Query("section") String sectionid);

    /**
     * Report a magazine.
     *
     * @param section - source magazine/ curator id of source
     * @param target - the type of the report
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section,
            @Query("type") String target);

    /**
     * Sent as a form POST. The visibility string is passed through unchanged.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * A GET with repeated addSection query pairs. createBagBoard posts the same endpoint with form
     * fields and adds a description.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title,
            @Query("rootTopic") String rootTopic,
            @Query("addSection") List<String> addSectionId);

    /**
     * Posts the same createBoard endpoint, sending its values as form fields rather than query
     * parameters.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Field("title") String title,
            @Field("description") String description,
            @Field("addSection") List<String> addSectionId);

    /**
     * Omits boardIds, so the request covers all boards. getBoardInfo narrows it to one.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * One board id is sent in the plural-named boardIds parameter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardId);

    /**
     * Deletes one board id through the plural-named deleteBoards endpoint.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    /**
     * All updateBoard variants share one endpoint and differ only in which query keys they send.
     * Each one carries the board version.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId,
            @Query("addSection") String sectionId,
            @Query("version") int version);

    /**
     * Sends removeSection instead of addSection to the same updateBoard endpoint.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId,
            @Query("removeSection") String sectionId,
            @Query("version") int version);

    /**
     * Lets one request both add and remove sections. An empty list adds no pairs of that key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId,
            @Query("addSection") List<String> addSectionId,
            @Query("removeSection") List<String> removeSectionId,
            @Query("version") int version);

    /**
     * The domain is sent as addExclusion.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId,
            @Query("addExclusion") String domain,
            @Query("version") int version);

    /**
     * Sends the new title and description together in one update.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId,
                                                       @Query("title") String title,
                                                       @Query("description") String description,
                                                       @Query("version") int version);

    /**
     * Email is sent in the query string.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Add the current user as a member of a group.
     *
     * @param target this group
     */
    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    /**
     * Get a list of communities that the user is a member of.
     */
    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String userid);

    /**
     * Get a list of magazines owned by this user.
     *
     * @param userid owner user ID
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String userid);

    /**
     * The filter=experts value is fixed in the path, which sets this call apart from
     * getCommunityGroupMembers. The pageKey value is encoded here, unlike in loadMoreForFeed.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String page);

    /**
     * Same endpoint with no filter. A null pageKey leaves the parameter out of the request.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String page);

    /**
     * Remove the current user from this group.
     *
     * @param target this group
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

    /**
     * Get the content guide for a section.
     *
     * @param sectionid   the section ID
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionid);

    /**
     * Fetch related stories for a section.
     *
     * @param sectionId the section being read
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sectionId);

    /**
     * Customizes a board for one topic id.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * No parameters apart from the {uid} path segment.
     */
    @GET("v1/flipboard/recommendBoards/{uid}")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Returns a plain Call, unlike the other methods, and has no {uid} segment. The two
     * conditional headers let the server answer 304 Not Modified. A null header is not sent.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName,
                                       @Header("If-None-Match") String etag,
                                       @Header("If-Modified-Since") String lastModifiedDate,
                                       @Query("lang") String lang,
                                       @Query("locale") String locale);

    /**
     * The token is sent in the form body as access_token.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginServiceWithToken(@Field("service") String service, @Field("access_token") String token, @Field("tokenType") String tokenType);

    /**
     * Adds an api_server_url field to the fields sent by loginServiceWithToken.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service, @Field("access_token") String token,
        @Field("tokenType") String tokenType,  @Field("api_server_url")String apiServerUrl);

    /**
     * The result type is Object, so the response body is not mapped to a model.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Accepts an invite using the target and the token from that invite.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlapObjectResult> acceptInviteToContribute(@Query("target") String targetId,
            @Query("inviteToken") String token);

    /**
     * nostream=true is fixed here, which lets the response parse into SearchResultStream.
     * sectionSearchByType leaves it out and returns the raw body.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String search);

    /**
     * Search for sections.
     *
     * @param query   your query
     * @param seeMore the see_more value
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String query,
            @Query("see_more") String seeMore);

    /**
     * Fetches the comments for one item.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /**
     * Takes several oids as repeated query pairs. The global flag is sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> oid, @Query("global") boolean withGlobalState);

    /**
     * Sends every profile field each time, but a null field is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String name, @Field("image") String imageType,
            @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * Uses the same endpoint as updateUserProfile and sends only the privacy flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * The service is fixed as flipboard. A null pageKey fetches the first page.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String key);

    /**
     * Sends the new email address in a form body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The SL-Token header carries the htmlSignup value. A null value leaves the header out.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email, @Field("realName") String realName,
            @Field("password")  String password, @Field("image") String imageType, @Field("from") String from,
            @Header("SL-Token") String htmlSignup);


    /**
     * type=Avatar is fixed in the path. The body supplied by the caller is the image.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody body);

    /**
     * Width and height travel in the query string, and the image data is in the body.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width,
                                              @Query("height") int height,
                                              @Query("reserved") String mode,
                                              @Body RequestBody body);

    /**
     * Move a magazine after the anchor magazine.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String sourceMagazineId,
                                       @Field("anchorId") String targetMagazineId);
}
