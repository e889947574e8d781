/*
 * Keeps one static table of Android resource ids in a utility class with no methods, so any code
 * that needs these ids can read them from a single array. Every entry is a symbolic reference to a
 * generated R field: most come from the app's own flipboard.app.R, a few from the platform's
 * android.R, and one from the design support library's R. The entries are grouped by resource type
 * (anim, bool, color, dimen, drawable, id, integer, layout, menu, string) and sorted
 * alphabetically within each group, with the platform and support-library ids placed last. The
 * class is final and declares no instance state, so the array is the only thing it holds.
 */
package flipboard.util;

/*
* Helper that contains all Ids to references to local resources.
*/
public final class ResourceIds {
    /**
     * Filled in once when the class is first initialized, by reading each listed R field in source
     * order, so element positions follow the order written here and the length equals the number
     * of entries. Entries are bare ints and keep no record of their resource type, so a reader
     * cannot tell a color id from a layout or string id without looking it up through Android's
     * Resources. Inserting or removing an entry shifts the position of every entry after it. Each
     * entry is a compile-time field reference, so removing or renaming a resource while its line
     * stays here breaks the build. The field is public and not final, so any change to the
     * reference or its elements is visible to every reader.
     */
    public static int[] resourceIds = {

          flipboard.app.R.anim.fade_in,

          flipboard.app.R.anim.fade_out,

          flipboard.app.R.anim.slide_in_from_end,

          flipboard.app.R.anim.slide_in_from_start,

          flipboard.app.R.anim.slide_out_to_end,

          flipboard.app.R.anim.slide_out_to_start,

          flipboard.app.R.anim.switch_app_in,

          flipboard.app.R.anim.switch_app_out,

          flipboard.app.R.bool.is_tablet,

          flipboard.app.R.bool.is_tablet_large,

          flipboard.app.R.bool.pref_disable_ad_budgeting_default,

          flipboard.app.R.color.auto_suggest_search_icon,

          flipboard.app.R.color.background_light,

          flipboard.app.R.color.black,

          flipboard.app.R.color.brand_red,

          flipboard.app.R.color.brand_red_dark,

          flipboard.app.R.color.cover_placeholder_background,

          flipboard.app.R.color.gradient_base,

          flipboard.app.R.color.gray,

          flipboard.app.R.color.gray40,

          flipboard.app.R.color.gray_dark,

          flipboard.app.R.color.gray_light,

          flipboard.app.R.color.gray_medium,

          flipboard.app.R.color.grey_text_attribution,

          flipboard.app.R.color.header_grey,

          flipboard.app.R.color.image_foreground_darkening,

          flipboard.app.R.color.image_foreground_darkening_medium,

          flipboard.app.R.color.image_foreground_darkening_mild,

          flipboard.app.R.color.lightgray_background,

          flipboard.app.R.color.nav_gray,

          flipboard.app.R.color.paper_white,

          flipboard.app.R.color.rich_item_white_pressed_color,

          flipboard.app.R.color.separator,

          flipboard.app.R.color.separator_inverted,

          flipboard.app.R.color.text_black,

          flipboard.app.R.color.text_lightgray,

          flipboard.app.R.color.text_white,

          flipboard.app.R.color.toc_tile_placeholder_1,

          flipboard.app.R.color.toc_tile_placeholder_2,

          flipboard.app.R.color.toc_tile_placeholder_3,

          flipboard.app.R.color.toc_tile_placeholder_4,

          flipboard.app.R.color.topic_tag_text,

          flipboard.app.R.color.translucent_black_30,

          flipboard.app.R.color.true_black,

          flipboard.app.R.color.twitter_blue,

          flipboard.app.R.color.white,

          flipboard.app.R.color.white_30,

          flipboard.app.R.color.white_50,

          flipboard.app.R.dimen.action_bar_height,

          flipboard.app.R.dimen.author_icon_size,

          flipboard.app.R.dimen.comments_view_margin_half,

          flipboard.app.R.dimen.comments_view_margin_indent,

          flipboard.app.R.dimen.comments_view_margin_large,

          flipboard.app.R.dimen.container_margin,

          flipboard.app.R.dimen.content_drawer_notification_avatar,

          flipboard.app.R.dimen.default_flagged_text_size,

          flipboard.app.R.dimen.facepile_avatar_size,

          flipboard.app.R.dimen.facepile_border_thickness,

          flipboard.app.R.dimen.facepile_overlap,

          flipboard.app.R.dimen.favorites_reorder_item_height,

          flipboard.app.R.dimen.fltoolbar_busyview_size,

          flipboard.app.R.dimen.header_title_fltoolbar,

          flipboard.app.R.dimen.header_title_fltoolbar_min,

          flipboard.app.R.dimen.home_carousel_board_creation_page_header_min_text_size,

          flipboard.app.R.dimen.home_carousel_board_creation_page_search_icon_width,

          flipboard.app.R.dimen.home_carousel_header_bottom_margin,

          flipboard.app.R.dimen.home_carousel_header_height,

          flipboard.app.R.dimen.home_carousel_header_main_icon_size,

          flipboard.app.R.dimen.home_carousel_header_main_icon_touch_size,

          flipboard.app.R.dimen.home_carousel_header_profile_icon_size,

          flipboard.app.R.dimen.home_carousel_pull_to_refresh_offset,

          flipboard.app.R.dimen.home_carousel_scrolling_item_border_inside,

          flipboard.app.R.dimen.home_carousel_sliding_title_offset,

          flipboard.app.R.dimen.home_carousel_title_bar_height,

          flipboard.app.R.dimen.item_divider_thickness,

          flipboard.app.R.dimen.item_space,

          flipboard.app.R.dimen.item_space_extra,

          flipboard.app.R.dimen.item_space_mini,

          flipboard.app.R.dimen.item_space_more,

          flipboard.app.R.dimen.item_space_overflow,

          flipboard.app.R.dimen.item_space_small,

          flipboard.app.R.dimen.item_space_very_small,

          flipboard.app.R.dimen.popover_arrow_base,

          flipboard.app.R.dimen.popover_arrow_height,

          flipboard.app.R.dimen.popover_max_width,

          flipboard.app.R.dimen.profile_avatar_size,

          flipboard.app.R.dimen.profile_header_estimated_height,

          flipboard.app.R.dimen.recommended_user_avatar_size,

          flipboard.app.R.dimen.row_icon_size_notification,

          flipboard.app.R.dimen.search_row_magazine_icon_width,

          flipboard.app.R.dimen.section_item_between,

          flipboard.app.R.dimen.section_item_cover_facepile_avatar_size,

          flipboard.app.R.dimen.section_item_cover_title,

          flipboard.app.R.dimen.section_item_image_page_margin,

          flipboard.app.R.dimen.section_item_outside,

          flipboard.app.R.dimen.section_post_cover_title_narrow,

          flipboard.app.R.dimen.section_post_title_large,

          flipboard.app.R.dimen.section_post_title_normal_phone,

          flipboard.app.R.dimen.section_post_title_normal_tablet,

          flipboard.app.R.dimen.section_post_title_small_phone,

          flipboard.app.R.dimen.section_post_title_small_tablet,

          flipboard.app.R.dimen.section_post_title_tiny,

          flipboard.app.R.dimen.small_flagged_text_size,

          flipboard.app.R.dimen.smart_icon_size_small,

          flipboard.app.R.dimen.spacing_8,

          flipboard.app.R.dimen.toc_filter_bar_height,

          flipboard.app.R.dimen.toc_tile_title_size,

          flipboard.app.R.dimen.topic_grid_spacing,

          flipboard.app.R.dimen.topic_header_estimated_height,

          flipboard.app.R.dimen.video_description_title_normal,

          flipboard.app.R.dimen.video_description_title_small,

          flipboard.app.R.dimen.video_horizontal_padding_normal,

          flipboard.app.R.dimen.video_horizontal_padding_small,

          flipboard.app.R.dimen.video_title_text_normal,

          flipboard.app.R.dimen.video_title_text_small,

          flipboard.app.R.dimen.video_vertical_padding_normal,

          flipboard.app.R.dimen.video_vertical_padding_small,

          flipboard.app.R.dimen.widget_avatar_large,

          flipboard.app.R.drawable.actionbar_facebook_messenger,

          flipboard.app.R.drawable.avatar_default,

          flipboard.app.R.drawable.background_pattern,

          flipboard.app.R.drawable.button_grey_background_with_outline,

          flipboard.app.R.drawable.camera,

          flipboard.app.R.drawable.community_join_button_background_join,

          flipboard.app.R.drawable.community_join_button_background_joined,

          flipboard.app.R.drawable.create_magazine_background,

          flipboard.app.R.drawable.dim_background,

          flipboard.app.R.drawable.dismiss,

          flipboard.app.R.drawable.fl_app_icon,

          flipboard.app.R.drawable.flipboard_status_bar,

          flipboard.app.R.drawable.follow_button,

          flipboard.app.R.drawable.ic_add_a_photo_circle,

          flipboard.app.R.drawable.ic_add_profilezero,

          flipboard.app.R.drawable.ic_add_source,

          flipboard.app.R.drawable.ic_android_profileicon,

          flipboard.app.R.drawable.ic_badge_add,

          flipboard.app.R.drawable.ic_badge_like,

          flipboard.app.R.drawable.ic_badge_twitter,

          flipboard.app.R.drawable.ic_comment_badge,

          flipboard.app.R.drawable.ic_error_outline_black,

          flipboard.app.R.drawable.ic_group_small,

          flipboard.app.R.drawable.ic_like_profilezero,

          flipboard.app.R.drawable.ic_people_black,

          flipboard.app.R.drawable.ic_redbolt,

          flipboard.app.R.drawable.ic_section_content_guide,

          flipboard.app.R.drawable.ic_smart_icon,

          flipboard.app.R.drawable.ic_smart_small,

          flipboard.app.R.drawable.icon_clear,

          flipboard.app.R.drawable.icon_profile_down,

          flipboard.app.R.drawable.icon_remove,

          flipboard.app.R.drawable.light_gray_box,

          flipboard.app.R.drawable.material_arrow_back_white_24dp,

          flipboard.app.R.drawable.material_share_white_24dp,

          flipboard.app.R.drawable.paperbutton_following,

          flipboard.app.R.drawable.paperbutton_following_dark,

          flipboard.app.R.drawable.paperbutton_round,

          flipboard.app.R.drawable.photos,

          flipboard.app.R.drawable.pull_refresh,

          flipboard.app.R.drawable.rich_item_grey_selector,

          flipboard.app.R.drawable.rich_item_white_selector,

          flipboard.app.R.drawable.search,

          flipboard.app.R.drawable.sports_baseball,

          flipboard.app.R.drawable.top_text_gradient,

          flipboard.app.R.drawable.topic_tag_border_gray_selector,

          flipboard.app.R.drawable.topic_tag_border_white_selector,

          flipboard.app.R.drawable.topic_tag_solid_red_selector,

          flipboard.app.R.drawable.vip_account,

          flipboard.app.R.id.account_login_avatar,

          flipboard.app.R.id.account_login_buttons_header,

          flipboard.app.R.id.account_login_buttons_subheader,

          flipboard.app.R.id.account_login_details_next_button,

          flipboard.app.R.id.account_login_email_button,

          flipboard.app.R.id.account_login_email_header,

          flipboard.app.R.id.account_login_email_next_button,

          flipboard.app.R.id.account_login_email_subheader,

          flipboard.app.R.id.account_login_facebook_button,

          flipboard.app.R.id.account_login_full_name,

          flipboard.app.R.id.account_login_google_button,

          flipboard.app.R.id.account_login_help_link,

          flipboard.app.R.id.account_login_password,

          flipboard.app.R.id.account_login_phone_button,

          flipboard.app.R.id.account_login_samsung_button,

          flipboard.app.R.id.account_login_tos_and_privacy_policy,

          flipboard.app.R.id.account_login_twitter_button,

          flipboard.app.R.id.account_login_username,

          flipboard.app.R.id.account_login_username_or_email,

          flipboard.app.R.id.account_login_viewflipper,

          flipboard.app.R.id.action_list_item_description,

          flipboard.app.R.id.action_list_item_icon,

          flipboard.app.R.id.action_list_item_selected_icon,

          flipboard.app.R.id.action_list_item_title,

          flipboard.app.R.id.actionbar_franchise_more_text,

          flipboard.app.R.id.actionbar_franchise_title,

          flipboard.app.R.id.animated_gif_loading_tag,

          flipboard.app.R.id.appwidget_cat_image_sports,

          flipboard.app.R.id.appwidget_cat_text_social,

          flipboard.app.R.id.appwidget_loading_logo,

          flipboard.app.R.id.attribution,

          flipboard.app.R.id.attribution_badge,

          flipboard.app.R.id.attribution_face_pile,

          flipboard.app.R.id.attribution_subtitle,

          flipboard.app.R.id.attribution_title,

          flipboard.app.R.id.audio_controls,

          flipboard.app.R.id.author_name,

          flipboard.app.R.id.autoplay_play_button,

          flipboard.app.R.id.autoplay_progress_bar,

          flipboard.app.R.id.autoplay_video_action_bar,

          flipboard.app.R.id.autoplay_video_image,

          flipboard.app.R.id.autoplay_video_publisher,

          flipboard.app.R.id.autoplay_video_title,

          flipboard.app.R.id.autoplay_video_view,

          flipboard.app.R.id.avatar_chooser_option_row_icon,

          flipboard.app.R.id.avatar_chooser_option_row_text,

          flipboard.app.R.id.bag_board_search_field,

          flipboard.app.R.id.bag_board_source_check,

          flipboard.app.R.id.bag_board_source_image,

          flipboard.app.R.id.bag_board_source_subtitle,

          flipboard.app.R.id.bag_board_source_title,

          flipboard.app.R.id.bag_board_sources_recyclerview,

          flipboard.app.R.id.board_creator_boards_list,

          flipboard.app.R.id.board_creator_bottom_line,

          flipboard.app.R.id.board_creator_input,

          flipboard.app.R.id.board_creator_loading_failed_viewstub,

          flipboard.app.R.id.board_creator_loading_indicator,

          flipboard.app.R.id.board_creator_mask,

          flipboard.app.R.id.board_creator_search_icon,

          flipboard.app.R.id.board_item_subtitle,

          flipboard.app.R.id.board_item_title,

          flipboard.app.R.id.board_list_header_title,

          flipboard.app.R.id.board_related_topic_row_header,

          flipboard.app.R.id.bottom_sheet_content_view,

          flipboard.app.R.id.bottom_sheet_done_button,

          flipboard.app.R.id.carousel_view,

          flipboard.app.R.id.chrome,

          flipboard.app.R.id.clear_recent_search,

          flipboard.app.R.id.comment_actions_layout,

          flipboard.app.R.id.comment_avatar,

          flipboard.app.R.id.comment_body,

          flipboard.app.R.id.comment_downvote,

          flipboard.app.R.id.comment_name,

          flipboard.app.R.id.comment_removing_progress,

          flipboard.app.R.id.comment_removing_status_layout,

          flipboard.app.R.id.comment_response_header,

          flipboard.app.R.id.comment_service_icon,

          flipboard.app.R.id.comment_stats,

          flipboard.app.R.id.comment_timestamp,

          flipboard.app.R.id.comment_upvote,

          flipboard.app.R.id.comments_list,

          flipboard.app.R.id.comments_preview,

          flipboard.app.R.id.comments_progress,

          flipboard.app.R.id.community_group_contributor_item_avatar,

          flipboard.app.R.id.community_group_contributor_item_follow_button,

          flipboard.app.R.id.community_group_contributor_item_subtitle,

          flipboard.app.R.id.community_group_contributor_item_title,

          flipboard.app.R.id.community_group_contributors_description,

          flipboard.app.R.id.community_group_contributors_tab,

          flipboard.app.R.id.community_group_contributors_title,

          flipboard.app.R.id.community_group_contributors_view_pager,

          flipboard.app.R.id.community_group_header_image,

          flipboard.app.R.id.community_group_header_metric_bar,

          flipboard.app.R.id.community_group_header_subtitle,

          flipboard.app.R.id.community_group_header_title,

          flipboard.app.R.id.community_group_join_avatar,

          flipboard.app.R.id.community_group_join_bio,

          flipboard.app.R.id.community_group_join_button,

          flipboard.app.R.id.community_group_join_description,

          flipboard.app.R.id.community_group_join_full_name,

          flipboard.app.R.id.community_group_join_title,

          flipboard.app.R.id.create_magazine_button,

          flipboard.app.R.id.create_magazine_content,

          flipboard.app.R.id.create_magazine_description,

          flipboard.app.R.id.create_magazine_mode_text,

          flipboard.app.R.id.create_magazine_privacy_text,

          flipboard.app.R.id.create_magazine_privacy_toggle,

          flipboard.app.R.id.create_magazine_space,

          flipboard.app.R.id.create_magazine_title,

          flipboard.app.R.id.create_magazine_view_flipper,

          flipboard.app.R.id.debug_report_bug,

          flipboard.app.R.id.debug_settings,

          flipboard.app.R.id.desc_text,

          flipboard.app.R.id.download_button,

          flipboard.app.R.id.edu_sheet_action_primary,

          flipboard.app.R.id.edu_sheet_action_secondary,

          flipboard.app.R.id.edu_sheet_action_wrapper,

          flipboard.app.R.id.edu_sheet_description,

          flipboard.app.R.id.edu_sheet_title,

          flipboard.app.R.id.explore_tab_list_view,

          flipboard.app.R.id.favorites_remove_icon,

          flipboard.app.R.id.favorites_reorder_count,

          flipboard.app.R.id.favorites_reorder_icon,

          flipboard.app.R.id.favorites_reorder_item_image,

          flipboard.app.R.id.favorites_reorder_item_title_icon,

          flipboard.app.R.id.favorites_reorder_item_title_text,

          flipboard.app.R.id.favorites_reorder_recycler_view,

          flipboard.app.R.id.flip_ui_header_text,

          flipboard.app.R.id.flip_ui_item_description,

          flipboard.app.R.id.flip_ui_item_image,

          flipboard.app.R.id.flip_ui_item_title,

          flipboard.app.R.id.follow_button_flipper,

          flipboard.app.R.id.follow_button_internal,

          flipboard.app.R.id.follow_discovery_list_header,

          flipboard.app.R.id.follow_discovery_list_item_avatar,

          flipboard.app.R.id.follow_discovery_list_item_follow_button,

          flipboard.app.R.id.follow_discovery_list_item_subtitle,

          flipboard.app.R.id.follow_discovery_list_item_title,

          flipboard.app.R.id.followers_list_empty_state_button,

          flipboard.app.R.id.followers_list_empty_state_container,

          flipboard.app.R.id.followers_list_empty_state_description,

          flipboard.app.R.id.followers_list_empty_state_icon,

          flipboard.app.R.id.followers_list_empty_state_title,

          flipboard.app.R.id.followers_list_recyclerview,

          flipboard.app.R.id.following_button_internal,

          flipboard.app.R.id.generic_webview_loading_progress,

          flipboard.app.R.id.generic_webview_webview,

          flipboard.app.R.id.global_commentary_comment_overflow_count,

          flipboard.app.R.id.global_commentary_remainder_display_message,

          flipboard.app.R.id.global_commentary_show_more_progress_bar,

          flipboard.app.R.id.header_drop_arrow,

          flipboard.app.R.id.header_title,

          flipboard.app.R.id.header_title_image,

          flipboard.app.R.id.home_carousel_header,

          flipboard.app.R.id.home_carousel_header_creator_arrow,

          flipboard.app.R.id.home_carousel_header_creator_logo_placeholder,

          flipboard.app.R.id.home_carousel_header_logo,

          flipboard.app.R.id.home_carousel_header_main_avatar,

          flipboard.app.R.id.home_carousel_header_main_avatar_container,

          flipboard.app.R.id.home_carousel_header_main_buttons_container,

          flipboard.app.R.id.home_carousel_header_main_notifications_badge,

          flipboard.app.R.id.home_carousel_header_main_notifications_container,

          flipboard.app.R.id.home_carousel_header_main_toc,

          flipboard.app.R.id.home_carousel_header_profile_arrow,

          flipboard.app.R.id.home_carousel_header_profile_find_friends,

          flipboard.app.R.id.home_carousel_header_profile_logo_placeholder,

          flipboard.app.R.id.home_carousel_header_profile_search,

          flipboard.app.R.id.home_carousel_header_profile_settings,

          flipboard.app.R.id.home_carousel_header_wrapper,

          flipboard.app.R.id.home_carousel_title_slider,

          flipboard.app.R.id.home_carousel_viewpager,

          flipboard.app.R.id.icon_button_icon,

          flipboard.app.R.id.icon_button_loading_indicator,

          flipboard.app.R.id.icon_button_loading_text,

          flipboard.app.R.id.icon_button_loading_viewgroup,

          flipboard.app.R.id.icon_button_text,

          flipboard.app.R.id.image_load_subscriber_tag,

          flipboard.app.R.id.item_action_bar_attribution,

          flipboard.app.R.id.item_action_bar_caption,

          flipboard.app.R.id.item_action_bar_comment_box,

          flipboard.app.R.id.item_action_bar_flip_button,

          flipboard.app.R.id.item_action_bar_like_button,

          flipboard.app.R.id.item_action_bar_more_button,

          flipboard.app.R.id.item_action_bar_social_text,

          flipboard.app.R.id.item_facebook_ad_call_to_action,

          flipboard.app.R.id.item_facebook_ad_choices_container,

          flipboard.app.R.id.item_facebook_ad_excerpt,

          flipboard.app.R.id.item_facebook_ad_image,

          flipboard.app.R.id.item_facebook_ad_media,

          flipboard.app.R.id.item_facebook_ad_media_layout,

          flipboard.app.R.id.item_facebook_ad_promoted_text,

          flipboard.app.R.id.item_facebook_ad_title,

          flipboard.app.R.id.item_post_attribution_small,

          flipboard.app.R.id.item_post_cover_attribution_small,

          flipboard.app.R.id.item_post_cover_excerpt,

          flipboard.app.R.id.item_post_cover_image,

          flipboard.app.R.id.item_post_cover_options_icon,

          flipboard.app.R.id.item_post_cover_title,

          flipboard.app.R.id.item_post_cover_video,

          flipboard.app.R.id.item_post_cover_video_indicator,

          flipboard.app.R.id.item_post_excerpt,

          flipboard.app.R.id.item_post_image,

          flipboard.app.R.id.item_post_image_attribution,

          flipboard.app.R.id.item_post_item_action_bar,

          flipboard.app.R.id.item_post_publisher,

          flipboard.app.R.id.item_post_tablet_attribution,

          flipboard.app.R.id.item_post_tablet_buttons_container,

          flipboard.app.R.id.item_post_tablet_excerpt,

          flipboard.app.R.id.item_post_tablet_flip_button,

          flipboard.app.R.id.item_post_tablet_image,

          flipboard.app.R.id.item_post_tablet_image_attribution,

          flipboard.app.R.id.item_post_tablet_overflow_button,

          flipboard.app.R.id.item_post_tablet_title,

          flipboard.app.R.id.item_post_title,

          flipboard.app.R.id.item_post_topic_tag,

          flipboard.app.R.id.item_post_video,

          flipboard.app.R.id.item_post_video_indicator,

          flipboard.app.R.id.list_header_action,

          flipboard.app.R.id.list_header_title,

          flipboard.app.R.id.list_item_action,

          flipboard.app.R.id.list_item_description,

          flipboard.app.R.id.list_item_icon,

          flipboard.app.R.id.list_item_icon_badge,

          flipboard.app.R.id.list_item_title,

          flipboard.app.R.id.loading_failed_action_button,

          flipboard.app.R.id.loading_failed_subtitle,

          flipboard.app.R.id.loading_failed_title,

          flipboard.app.R.id.loading_indicator_spinner,

          flipboard.app.R.id.loading_indicator_with_text,

          flipboard.app.R.id.magazine_action_privacy_toggle,

          flipboard.app.R.id.magazine_grid_floating_action_button,

          flipboard.app.R.id.magazine_grid_header_text,

          flipboard.app.R.id.magazine_image,

          flipboard.app.R.id.magazine_metrics,

          flipboard.app.R.id.magazine_tile_icons_right_spacer,

          flipboard.app.R.id.magazine_tile_image,

          flipboard.app.R.id.magazine_tile_options,

          flipboard.app.R.id.magazine_tile_private_icon,

          flipboard.app.R.id.magazine_tile_subtitle,

          flipboard.app.R.id.magazine_tile_title,

          flipboard.app.R.id.magazine_tile_type_icon,

          flipboard.app.R.id.menu_comment,

          flipboard.app.R.id.menu_flip,

          flipboard.app.R.id.menu_flip_compose,

          flipboard.app.R.id.menu_like,

          flipboard.app.R.id.menu_mark_unread,

          flipboard.app.R.id.menu_mute_domain,

          flipboard.app.R.id.menu_read_later,

          flipboard.app.R.id.menu_report,

          flipboard.app.R.id.menu_save_image,

          flipboard.app.R.id.menu_share_social,

          flipboard.app.R.id.menu_share_system,

          flipboard.app.R.id.menu_show_less_like_this,

          flipboard.app.R.id.menu_view_on_web,

          flipboard.app.R.id.metric_name,

          flipboard.app.R.id.metric_value,

          flipboard.app.R.id.mraid_ad_promotion,

          flipboard.app.R.id.mraid_container,

          flipboard.app.R.id.no_content_busy,

          flipboard.app.R.id.no_content_button,

          flipboard.app.R.id.no_content_subtitle,

          flipboard.app.R.id.no_content_text,

          flipboard.app.R.id.panning_background_image,

          flipboard.app.R.id.popup_root,

          flipboard.app.R.id.profile_anonymous_signup_button,

          flipboard.app.R.id.profile_cover_image,

          flipboard.app.R.id.profile_cover_layout,

          flipboard.app.R.id.profile_cover_publisher,

          flipboard.app.R.id.profile_cover_title,

          flipboard.app.R.id.profile_header_avatar,

          flipboard.app.R.id.profile_header_avatar_placeholder,

          flipboard.app.R.id.profile_header_bio,

          flipboard.app.R.id.profile_header_card,

          flipboard.app.R.id.profile_header_followers_count,

          flipboard.app.R.id.profile_header_followers_count_separator,

          flipboard.app.R.id.profile_header_metric_bar,

          flipboard.app.R.id.profile_header_name,

          flipboard.app.R.id.profile_header_username,

          flipboard.app.R.id.profile_header_username_and_followers_count,

          flipboard.app.R.id.profile_page_anonymous_edu,

          flipboard.app.R.id.profile_page_app_bar_layout,

          flipboard.app.R.id.profile_page_content_container,

          flipboard.app.R.id.profile_page_header,

          flipboard.app.R.id.profile_page_header_find_friends,

          flipboard.app.R.id.profile_page_header_settings,

          flipboard.app.R.id.promoted_label,

          flipboard.app.R.id.promoted_video_call_to_action,

          flipboard.app.R.id.promoted_video_description,

          flipboard.app.R.id.promoted_video_fallback_image,

          flipboard.app.R.id.promoted_video_frame,

          flipboard.app.R.id.promoted_video_play_button,

          flipboard.app.R.id.promoted_video_progress_bar,

          flipboard.app.R.id.promoted_video_text,

          flipboard.app.R.id.promoted_video_title,

          flipboard.app.R.id.promoted_video_video_view,

          flipboard.app.R.id.pull_to_refresh_arrow,

          flipboard.app.R.id.pull_to_refresh_text,

          flipboard.app.R.id.recent_search_title,

          flipboard.app.R.id.recent_trending_search_item_text,

          flipboard.app.R.id.removed_text,

          flipboard.app.R.id.result_icon,

          flipboard.app.R.id.row_notification_attribution_badge,

          flipboard.app.R.id.row_notification_author_avatar,

          flipboard.app.R.id.row_notification_follow_button,

          flipboard.app.R.id.row_notification_indicator_view,

          flipboard.app.R.id.row_notification_item_image,

          flipboard.app.R.id.row_notification_reply_button,

          flipboard.app.R.id.row_notification_text,

          flipboard.app.R.id.row_notification_title_text,

          flipboard.app.R.id.search_auto_suggest_icon,

          flipboard.app.R.id.search_auto_suggest_text,

          flipboard.app.R.id.search_result_topic_tag,

          flipboard.app.R.id.search_view,

          flipboard.app.R.id.search_view_back_button,

          flipboard.app.R.id.search_view_input,

          flipboard.app.R.id.search_view_result_view_flipper,

          flipboard.app.R.id.section_block_user_toggle,

          flipboard.app.R.id.section_content_guide_content,

          flipboard.app.R.id.section_content_guide_content_list,

          flipboard.app.R.id.section_content_guide_header,

          flipboard.app.R.id.section_content_guide_header_author_avatar,

          flipboard.app.R.id.section_content_guide_header_author_name,

          flipboard.app.R.id.section_content_guide_header_author_row,

          flipboard.app.R.id.section_content_guide_header_description,

          flipboard.app.R.id.section_content_guide_header_options,

          flipboard.app.R.id.section_content_guide_header_section_avatar,

          flipboard.app.R.id.section_content_guide_header_title,

          flipboard.app.R.id.section_content_guide_logo,

          flipboard.app.R.id.section_content_guide_overflow_options,

          flipboard.app.R.id.section_content_guide_subtitle,

          flipboard.app.R.id.section_cover_author,

          flipboard.app.R.id.section_cover_background_image,

          flipboard.app.R.id.section_cover_bottom_gradient,

          flipboard.app.R.id.section_cover_contributor_avatars,

          flipboard.app.R.id.section_cover_contributors_info,

          flipboard.app.R.id.section_cover_info,

          flipboard.app.R.id.section_cover_invite_contributors,

          flipboard.app.R.id.section_cover_metric_bar,

          flipboard.app.R.id.section_cover_privacy_icon,

          flipboard.app.R.id.section_cover_subtitle,

          flipboard.app.R.id.section_cover_title,

          flipboard.app.R.id.section_edit_magazine,

          flipboard.app.R.id.section_flip_into,

          flipboard.app.R.id.section_flip_view,

          flipboard.app.R.id.section_item_prominence_override,

          flipboard.app.R.id.section_mute_user,

          flipboard.app.R.id.section_open_content_drawer,

          flipboard.app.R.id.section_open_search,

          flipboard.app.R.id.section_remove_self_as_contributor,

          flipboard.app.R.id.section_report_user,

          flipboard.app.R.id.section_reset_cover_magazine,

          flipboard.app.R.id.section_share_section,

          flipboard.app.R.id.section_shopping_cart,

          flipboard.app.R.id.section_sync_offline,

          flipboard.app.R.id.section_to_top,

          flipboard.app.R.id.section_view_flipview,

          flipboard.app.R.id.section_view_scrubber,

          flipboard.app.R.id.see_all_text,

          flipboard.app.R.id.similar_items_recycler_view,

          flipboard.app.R.id.similar_story_publisher,

          flipboard.app.R.id.similar_story_title,

          flipboard.app.R.id.similar_story_view,

          flipboard.app.R.id.storyboard_progress_bar,

          flipboard.app.R.id.storyboard_video_frame,

          flipboard.app.R.id.storyboard_video_play_button,

          flipboard.app.R.id.storyboard_video_view,

          flipboard.app.R.id.sub_title_text,

          flipboard.app.R.id.terms_of_use_dialog_continue_button,

          flipboard.app.R.id.terms_of_use_dialog_terms,

          flipboard.app.R.id.title,

          flipboard.app.R.id.title_text,

          flipboard.app.R.id.toc_filter_bar_container,

          flipboard.app.R.id.toc_filter_button,

          flipboard.app.R.id.toc_grid_tile_options,

          flipboard.app.R.id.toc_recyclerview,

          flipboard.app.R.id.toc_refresh_button,

          flipboard.app.R.id.toc_search_bar,

          flipboard.app.R.id.toc_swipe_refresh_layout,

          flipboard.app.R.id.toolbar,

          flipboard.app.R.id.toolbar_up_text,

          flipboard.app.R.id.topic_1,

          flipboard.app.R.id.topic_2,

          flipboard.app.R.id.topic_3,

          flipboard.app.R.id.topic_4,

          flipboard.app.R.id.topic_customize_done,

          flipboard.app.R.id.topic_customize_nav_back_button,

          flipboard.app.R.id.topic_customize_picker,

          flipboard.app.R.id.topic_customize_search_bar,

          flipboard.app.R.id.topic_customize_search_icon,

          flipboard.app.R.id.topic_name,

          flipboard.app.R.id.topic_select,

          flipboard.app.R.id.user_list_follower_count,

          flipboard.app.R.id.user_list_row_avatar,

          flipboard.app.R.id.user_list_row_description,

          flipboard.app.R.id.user_list_row_title,

          flipboard.app.R.id.vast_call_to_action,

          flipboard.app.R.id.vast_video_caption,

          flipboard.app.R.id.vast_video_footer,

          flipboard.app.R.id.vast_video_label,

          flipboard.app.R.id.web_loading_progress,

          flipboard.app.R.id.web_preview,

          flipboard.app.R.id.widget,

          flipboard.app.R.id.widget_author,

          flipboard.app.R.id.widget_avatar,

          flipboard.app.R.id.widget_background_image,

          flipboard.app.R.id.widget_chevron_next,

          flipboard.app.R.id.widget_chevron_previous,

          flipboard.app.R.id.widget_logo,

          flipboard.app.R.id.widget_plus_list,

          flipboard.app.R.id.widget_progress_bar,

          flipboard.app.R.id.widget_referrer,

          flipboard.app.R.id.widget_title,

          flipboard.app.R.id.zero_state_image,

          flipboard.app.R.id.zero_state_layout,

          flipboard.app.R.id.zero_state_subtitle,

          flipboard.app.R.id.zero_state_title,

          flipboard.app.R.integer.user_bio_max_length,

          flipboard.app.R.integer.user_full_name_max_length,

          flipboard.app.R.layout.account_login_full_screen,

          flipboard.app.R.layout.action_list_info_header,

          flipboard.app.R.layout.action_list_item,

          flipboard.app.R.layout.actionbar_home_button_sstream,

          flipboard.app.R.layout.actionbar_home_button_sstream_inverted,

          flipboard.app.R.layout.activity_image_popup,

          flipboard.app.R.layout.appwidget_large,

          flipboard.app.R.layout.appwidget_loading,

          flipboard.app.R.layout.appwidget_loading_small,

          flipboard.app.R.layout.appwidget_medium,

          flipboard.app.R.layout.appwidget_sample_large,

          flipboard.app.R.layout.appwidget_sample_medium,

          flipboard.app.R.layout.appwidget_sample_one_tile_small,

          flipboard.app.R.layout.appwidget_small,

          flipboard.app.R.layout.attribution_item_action_bar,

          flipboard.app.R.layout.audio_item_core,

          flipboard.app.R.layout.audio_item_land,

          flipboard.app.R.layout.avatar_chooser_option_row,

          flipboard.app.R.layout.bag_board_source,

          flipboard.app.R.layout.bag_board_sources,

          flipboard.app.R.layout.board_creator,

          flipboard.app.R.layout.board_item,

          flipboard.app.R.layout.board_list_header,

          flipboard.app.R.layout.board_related_topic_row,

          flipboard.app.R.layout.board_related_topic_row_header,

          flipboard.app.R.layout.board_related_topic_view,

          flipboard.app.R.layout.board_topic_customize_view,

          flipboard.app.R.layout.bottom_sheet_content_view,

          flipboard.app.R.layout.commentary_viewholder_comment,

          flipboard.app.R.layout.commentary_viewholder_comment_overflow,

          flipboard.app.R.layout.commentary_viewholder_header,

          flipboard.app.R.layout.commentary_viewholder_related_magazines,

          flipboard.app.R.layout.commentary_viewholder_reply_to_thread_button,

          flipboard.app.R.layout.commentary_viewholder_thread_overflow,

          flipboard.app.R.layout.community_group_contributor_item,

          flipboard.app.R.layout.community_group_contributors,

          flipboard.app.R.layout.community_group_header,

          flipboard.app.R.layout.community_group_join_button,

          flipboard.app.R.layout.community_group_join_view,

          flipboard.app.R.layout.content_drawer_row_header,

          flipboard.app.R.layout.content_drawer_row_loading,

          flipboard.app.R.layout.content_drawer_row_notification,

          flipboard.app.R.layout.create_magazine_flow,

          flipboard.app.R.layout.detail_item_web,

          flipboard.app.R.layout.detail_item_web_tablet,

          flipboard.app.R.layout.edu_sheet,

          flipboard.app.R.layout.favorites_reorder_item_view,

          flipboard.app.R.layout.favorites_reorder_view,

          flipboard.app.R.layout.flagged_item,

          flipboard.app.R.layout.flip_ui_header,

          flipboard.app.R.layout.flip_ui_item,

          flipboard.app.R.layout.follow_button,

          flipboard.app.R.layout.followers_list,

          flipboard.app.R.layout.fragment_discovery_explore_tab_list_view,

          flipboard.app.R.layout.generic_webview,

          flipboard.app.R.layout.hint_popover_content,

          flipboard.app.R.layout.home_carousel,

          flipboard.app.R.layout.home_carousel_header,

          flipboard.app.R.layout.icon_button,

          flipboard.app.R.layout.item_action_bar,

          flipboard.app.R.layout.item_action_topic_disinterest_submenu_list_item,

          flipboard.app.R.layout.item_action_topic_guide,

          flipboard.app.R.layout.item_activity,

          flipboard.app.R.layout.item_ad,

          flipboard.app.R.layout.item_album,

          flipboard.app.R.layout.item_autoplay_video,

          flipboard.app.R.layout.item_facebook_ad,

          flipboard.app.R.layout.item_follow_discovery_list,

          flipboard.app.R.layout.item_follow_discovery_list_item,

          flipboard.app.R.layout.item_image_phone,

          flipboard.app.R.layout.item_image_tablet,

          flipboard.app.R.layout.item_list_tablet,

          flipboard.app.R.layout.item_mraid_ad,

          flipboard.app.R.layout.item_native_ad,

          flipboard.app.R.layout.item_pagebox_grid,

          flipboard.app.R.layout.item_pagebox_list,

          flipboard.app.R.layout.item_pagebox_paginated_carousel,

          flipboard.app.R.layout.item_post_cover_phone,

          flipboard.app.R.layout.item_post_enumerated,

          flipboard.app.R.layout.item_post_phone,

          flipboard.app.R.layout.item_post_tablet,

          flipboard.app.R.layout.item_rate_me,

          flipboard.app.R.layout.item_round_up,

          flipboard.app.R.layout.item_status,

          flipboard.app.R.layout.item_storyboard,

          flipboard.app.R.layout.item_storyboard_video,

          flipboard.app.R.layout.item_video_ad,

          flipboard.app.R.layout.list_header,

          flipboard.app.R.layout.list_item,

          flipboard.app.R.layout.magazine_grid_header,

          flipboard.app.R.layout.magazine_search_result,

          flipboard.app.R.layout.magazine_tile,

          flipboard.app.R.layout.no_content,

          flipboard.app.R.layout.notifications_shared_with_you_row,

          flipboard.app.R.layout.package_article,

          flipboard.app.R.layout.privacy_item,

          flipboard.app.R.layout.profile_cover_view,

          flipboard.app.R.layout.profile_header,

          flipboard.app.R.layout.profile_metric_bar_item,

          flipboard.app.R.layout.profile_page,

          flipboard.app.R.layout.pull_to_load_more,

          flipboard.app.R.layout.pull_to_refresh,

          flipboard.app.R.layout.recent_search_header,

          flipboard.app.R.layout.recent_trending_item,

          flipboard.app.R.layout.search_auto_suggest,

          flipboard.app.R.layout.search_no_results,

          flipboard.app.R.layout.search_screen_layout,

          flipboard.app.R.layout.search_see_all,

          flipboard.app.R.layout.search_view_new,

          flipboard.app.R.layout.section_content_guide,

          flipboard.app.R.layout.section_content_guide_header,

          flipboard.app.R.layout.section_cover,

          flipboard.app.R.layout.section_header,

          flipboard.app.R.layout.section_link_item_core,

          flipboard.app.R.layout.section_link_item_land,

          flipboard.app.R.layout.section_title_view,

          flipboard.app.R.layout.section_with_scrubber,

          flipboard.app.R.layout.similar_story,

          flipboard.app.R.layout.similar_story_header,

          flipboard.app.R.layout.source_profile_search_result,

          flipboard.app.R.layout.terms_of_use_dialog,

          flipboard.app.R.layout.toc,

          flipboard.app.R.layout.toc_grid_tile,

          flipboard.app.R.layout.toc_with_header,

          flipboard.app.R.layout.toolbar_inverted,

          flipboard.app.R.layout.toolbar_regular,

          flipboard.app.R.layout.toolbar_text_button,

          flipboard.app.R.layout.toolbar_up_to_flipboard,

          flipboard.app.R.layout.topic_search_result,

          flipboard.app.R.layout.user_list_row,

          flipboard.app.R.layout.user_list_row_follower_count,

          flipboard.app.R.layout.user_list_row_loading,

          flipboard.app.R.menu.debug_options,

          flipboard.app.R.menu.section_screen,

          flipboard.app.R.menu.social_actions,

          flipboard.app.R.string.accept_button,

          flipboard.app.R.string.accept_invite_alert_message,

          flipboard.app.R.string.accept_invite_alert_title,

          flipboard.app.R.string.accept_invite_flipboard_account_required_alert_title,

          flipboard.app.R.string.accept_invite_success_action_button,

          flipboard.app.R.string.accept_invite_success_message,

          flipboard.app.R.string.action_sheet_add_to_home,

          flipboard.app.R.string.action_sheet_delete_section,

          flipboard.app.R.string.action_sheet_delete_subtitle_format,

          flipboard.app.R.string.action_sheet_edit_section_format,

          flipboard.app.R.string.action_sheet_edit_sources,

          flipboard.app.R.string.action_sheet_move_to_top,

          flipboard.app.R.string.action_sheet_promote_to_cover,

          flipboard.app.R.string.action_sheet_remove,

          flipboard.app.R.string.action_sheet_remove_comment,

          flipboard.app.R.string.action_sheet_remove_from_group,

          flipboard.app.R.string.action_sheet_remove_from_home,

          flipboard.app.R.string.action_sheet_remove_from_home_subtitle_format,

          flipboard.app.R.string.action_sheet_remove_self_from_contributors,

          flipboard.app.R.string.action_sheet_reset_cover,

          flipboard.app.R.string.add_another,

          flipboard.app.R.string.add_button,

          flipboard.app.R.string.add_contributors_row_description,

          flipboard.app.R.string.add_contributors_title,

          flipboard.app.R.string.add_sources_row_description,

          flipboard.app.R.string.add_sources_row_title,

          flipboard.app.R.string.added_this_story,

          flipboard.app.R.string.added_to_magazine_format,

          flipboard.app.R.string.all_tiles,

          flipboard.app.R.string.appwidget_v2_cat_facebook,

          flipboard.app.R.string.are_you_sure,

          flipboard.app.R.string.asset_prefix,

          flipboard.app.R.string.attribution_inline_activity_separator,

          flipboard.app.R.string.attribution_quote_tweet_subtitle,

          flipboard.app.R.string.attribution_retweet_subtitle,

          flipboard.app.R.string.audio_error_message_check_internet_connection,

          flipboard.app.R.string.back_button,

          flipboard.app.R.string.block_user_alert_message,

          flipboard.app.R.string.block_user_alert_title,

          flipboard.app.R.string.block_user_cancel_button,

          flipboard.app.R.string.block_user_confirm_button,

          flipboard.app.R.string.block_user_with_name,

          flipboard.app.R.string.cancel_button,

          flipboard.app.R.string.choose_existing_photo,

          flipboard.app.R.string.cn_upgrade_hidden_version_alert_message,

          flipboard.app.R.string.collect_and_share_stories,

          flipboard.app.R.string.comment_single_inline_format,

          flipboard.app.R.string.comments_multiple_inline_format,

          flipboard.app.R.string.community_group_all_members,

          flipboard.app.R.string.community_group_confirm_leave,

          flipboard.app.R.string.community_group_experts,

          flipboard.app.R.string.community_group_join_button_text,

          flipboard.app.R.string.community_group_join_welcome_description,

          flipboard.app.R.string.community_group_join_welcome_title,

          flipboard.app.R.string.community_group_joined_button_text,

          flipboard.app.R.string.community_group_leave_dialog_message,

          flipboard.app.R.string.community_group_leave_group_dialog_title,

          flipboard.app.R.string.compose_screen_pick_source,

          flipboard.app.R.string.compose_upload_failed_title,

          flipboard.app.R.string.compose_url_shorten_error,

          flipboard.app.R.string.confirm_accept_invite_prompt_title_format,

          flipboard.app.R.string.confirm_mute_user_optional_msg_format,

          flipboard.app.R.string.contact_us,

          flipboard.app.R.string.continue_button,

          flipboard.app.R.string.contributor_magazines_title,

          flipboard.app.R.string.contributors_header,

          flipboard.app.R.string.copy_button,

          flipboard.app.R.string.cover_stories_provenance_and_more,

          flipboard.app.R.string.create_account_prompt_smart_magazines,

          flipboard.app.R.string.create_account_prompt_title,

          flipboard.app.R.string.create_magazine_progress_text,

          flipboard.app.R.string.create_new_magazine,

          flipboard.app.R.string.createaccount_failed_title,

          flipboard.app.R.string.debug,

          flipboard.app.R.string.delete_button,

          flipboard.app.R.string.delete_section_alert_message_format,

          flipboard.app.R.string.delete_section_alert_title,

          flipboard.app.R.string.done_button,

          flipboard.app.R.string.dot_separator,

          flipboard.app.R.string.download_failed,

          flipboard.app.R.string.downvoted_label,

          flipboard.app.R.string.edit_button,

          flipboard.app.R.string.edit_magazine_error_message,

          flipboard.app.R.string.edit_magazine_title,

          flipboard.app.R.string.editing_magazine_progress_text,

          flipboard.app.R.string.edu_how_to_add_magazines_later,

          flipboard.app.R.string.edu_profile_magazine_options,

          flipboard.app.R.string.edu_want_to_add_another_magazine,

          flipboard.app.R.string.email_body_footer_format,

          flipboard.app.R.string.email_invite_to_contrubute_body_format,

          flipboard.app.R.string.email_invite_to_contrubute_subject_format,

          flipboard.app.R.string.facebook_open_graph_alert_message,

          flipboard.app.R.string.facebook_open_graph_alert_title,

          flipboard.app.R.string.favorites_full_alert_message_format,

          flipboard.app.R.string.favorites_full_alert_title,

          flipboard.app.R.string.favorites_full_edit_home_button_title,

          flipboard.app.R.string.find_friends_no_internet_text,

          flipboard.app.R.string.find_friends_request_error_text,

          flipboard.app.R.string.find_more_verticals_placeholder,

          flipboard.app.R.string.find_people_to_follow_button,

          flipboard.app.R.string.find_your_passion_title,

          flipboard.app.R.string.find_your_passion_title_intl,

          flipboard.app.R.string.first_launch_cover_page_sign_in,

          flipboard.app.R.string.first_launch_cover_title,

          flipboard.app.R.string.first_launch_required_to_accept_invite_message,

          flipboard.app.R.string.fl_account_create_button_title,

          flipboard.app.R.string.fl_account_email_label,

          flipboard.app.R.string.fl_account_login_failed_offline_message,

          flipboard.app.R.string.fl_account_login_or_signup,

          flipboard.app.R.string.fl_account_login_subheader,

          flipboard.app.R.string.fl_account_progress_create,

          flipboard.app.R.string.fl_account_reason_invalid_characters,

          flipboard.app.R.string.fl_account_reason_invalid_email,

          flipboard.app.R.string.fl_account_reason_required,

          flipboard.app.R.string.fl_account_reason_taken,

          flipboard.app.R.string.fl_account_reason_too_long,

          flipboard.app.R.string.fl_account_reason_too_short,

          flipboard.app.R.string.fl_account_signup_subheader,

          flipboard.app.R.string.fl_account_username_status_available,

          flipboard.app.R.string.fl_account_username_status_checking,

          flipboard.app.R.string.fl_account_username_status_current,

          flipboard.app.R.string.flag_inappropriate,

          flipboard.app.R.string.flag_inappropriate_confirm_message,

          flipboard.app.R.string.flag_inappropriate_confirm_title,

          flipboard.app.R.string.flip_down_to_refresh,

          flipboard.app.R.string.flip_error_delete_failed,

          flipboard.app.R.string.flip_error_generic,

          flipboard.app.R.string.flip_feed_empty_placeholder,

          flipboard.app.R.string.flip_up_to_load_more,

          flipboard.app.R.string.flipboard_app_title,

          flipboard.app.R.string.flipboard_username_format,

          flipboard.app.R.string.follow_discovery_title,

          flipboard.app.R.string.follow_invite_email_body_html,

          flipboard.app.R.string.follow_invite_email_subject,

          flipboard.app.R.string.follow_someone_else_empty_followers_list,

          flipboard.app.R.string.follower_header_view_placeholder_format,

          flipboard.app.R.string.follower_header_view_placeholder_singular,

          flipboard.app.R.string.follower_list_header_plural_format,

          flipboard.app.R.string.follower_list_header_singular,

          flipboard.app.R.string.follower_list_magazine_my_followers_plural_format,

          flipboard.app.R.string.follower_list_magazine_my_followers_singular,

          flipboard.app.R.string.follower_list_magazine_other_followers_plural_format,

          flipboard.app.R.string.follower_list_magazine_other_followers_singular_format,

          flipboard.app.R.string.franchise_hidden_success_subtitle_format,

          flipboard.app.R.string.franchise_hidden_success_title,

          flipboard.app.R.string.ft_login_free_user_limited_access_alert_message,

          flipboard.app.R.string.ft_login_standard_user_limited_access_alert_message,

          flipboard.app.R.string.ft_login_standard_user_limited_access_alert_title,

          flipboard.app.R.string.generic_login_err_title,

          flipboard.app.R.string.generic_social_error_message_generic,

          flipboard.app.R.string.generic_unauthorized_err_msg,

          flipboard.app.R.string.get_more_topics,

          flipboard.app.R.string.get_more_topics_explanation,

          flipboard.app.R.string.help_button,

          flipboard.app.R.string.hidden_item_text_hidden,

          flipboard.app.R.string.hidden_item_text_marked_inappropriate,

          flipboard.app.R.string.hidden_item_text_removed,

          flipboard.app.R.string.hide_confirm_button,

          flipboard.app.R.string.hide_franchise_title_format,

          flipboard.app.R.string.hint_flip_directions_dismiss,

          flipboard.app.R.string.home_maximum_number_error_message,

          flipboard.app.R.string.how_is_this_off_topic,

          flipboard.app.R.string.internal_report_bug,

          flipboard.app.R.string.item_banner_slogan,

          flipboard.app.R.string.join_group_progress_text,

          flipboard.app.R.string.less_like_this_mute_domain,

          flipboard.app.R.string.less_like_this_not_interesting,

          flipboard.app.R.string.less_like_this_off_topic,

          flipboard.app.R.string.liked_this_inline_n_people_format,

          flipboard.app.R.string.liked_this_inline_n_person_format,

          flipboard.app.R.string.liked_this_story,

          flipboard.app.R.string.list_tags_separator,

          flipboard.app.R.string.loading,

          flipboard.app.R.string.login_alert_follow_item_msg_format,

          flipboard.app.R.string.login_alert_generic_action_msg,

          flipboard.app.R.string.login_alert_read_later_msg_format,

          flipboard.app.R.string.login_alert_title,

          flipboard.app.R.string.login_button,

          flipboard.app.R.string.magazine_editing_edit_description,

          flipboard.app.R.string.magazine_editing_edit_title,

          flipboard.app.R.string.magazine_editing_updated_item_toast,

          flipboard.app.R.string.magazine_menu_edit_contributors,

          flipboard.app.R.string.magazine_menu_personalize,

          flipboard.app.R.string.magazine_menu_privacy,

          flipboard.app.R.string.magazine_private,

          flipboard.app.R.string.magazines,

          flipboard.app.R.string.make_a_magazine_for_collecting_subtitle,

          flipboard.app.R.string.make_a_magazine_for_collecting_title,

          flipboard.app.R.string.make_a_magazine_for_sharing_in_group_subtitle,

          flipboard.app.R.string.make_a_magazine_for_sharing_in_group_title,

          flipboard.app.R.string.make_a_magazine_for_specific_source_subtitle,

          flipboard.app.R.string.make_a_magazine_for_specific_sources_title,

          flipboard.app.R.string.make_magazine_private_label,

          flipboard.app.R.string.manage_people_magazine_members_plural_format,

          flipboard.app.R.string.more_button,

          flipboard.app.R.string.more_from_section_format,

          flipboard.app.R.string.multiple_person_like_plural_format,

          flipboard.app.R.string.multiple_person_like_singular_format,

          flipboard.app.R.string.network_not_available,

          flipboard.app.R.string.next_button,

          flipboard.app.R.string.no_button,

          flipboard.app.R.string.no_shared_articles_title,

          flipboard.app.R.string.not_now_button,

          flipboard.app.R.string.notification_tab_recent,

          flipboard.app.R.string.nyt_limited_access_alert_message,

          flipboard.app.R.string.ok_button,

          flipboard.app.R.string.optional,

          flipboard.app.R.string.password_minimum_length_info,

          flipboard.app.R.string.personalize_deselect_all_error_message,

          flipboard.app.R.string.please_try_again_later,

          flipboard.app.R.string.profile_metric_article_singular,

          flipboard.app.R.string.profile_metric_articles_plural,

          flipboard.app.R.string.profile_metric_groups_plural,

          flipboard.app.R.string.profile_metric_groups_singular,

          flipboard.app.R.string.profile_metric_likes_plural,

          flipboard.app.R.string.profile_metric_likes_singular,

          flipboard.app.R.string.profile_metric_magazines_plural,

          flipboard.app.R.string.profile_metric_magazines_singular,

          flipboard.app.R.string.prominence_override_density_display,

          flipboard.app.R.string.publisher_author_attribution_format,

          flipboard.app.R.string.read_later_error_title_format,

          flipboard.app.R.string.read_more_from,

          flipboard.app.R.string.read_more_from_explanation,

          flipboard.app.R.string.read_more_on_flipboard,

          flipboard.app.R.string.recent_searches,

          flipboard.app.R.string.related_title,

          flipboard.app.R.string.release_to_load_more,

          flipboard.app.R.string.release_to_refresh,

          flipboard.app.R.string.remove_button,

          flipboard.app.R.string.remove_comment_alert_message,

          flipboard.app.R.string.remove_photo,

          flipboard.app.R.string.remove_self_from_contributors_alert_message_format,

          flipboard.app.R.string.remove_subscription_alert_message,

          flipboard.app.R.string.remove_subscription_alert_title,

          flipboard.app.R.string.reordering_process,

          flipboard.app.R.string.reply_button,

          flipboard.app.R.string.reply_on_service_title,

          flipboard.app.R.string.report_author_alert_message,

          flipboard.app.R.string.report_content_type_explicit,

          flipboard.app.R.string.report_content_type_infringement,

          flipboard.app.R.string.report_content_type_infringement_copyright,

          flipboard.app.R.string.report_content_type_infringement_ip,

          flipboard.app.R.string.report_content_type_intrusive_ads,

          flipboard.app.R.string.report_content_type_objectionable,

          flipboard.app.R.string.report_content_type_offensive,

          flipboard.app.R.string.retry_button,

          flipboard.app.R.string.samsung_sso_error_need_authorize_flipboard,

          flipboard.app.R.string.samsung_sso_error_not_logged_in_samsung,

          flipboard.app.R.string.save_image_failed,

          flipboard.app.R.string.save_image_loading,

          flipboard.app.R.string.save_image_permission_required,

          flipboard.app.R.string.save_image_success,

          flipboard.app.R.string.save_image_to_device,

          flipboard.app.R.string.save_to_service_format,

          flipboard.app.R.string.saved_to_read_later_service_format,

          flipboard.app.R.string.see_all_search_results,

          flipboard.app.R.string.session_expired_message_format,

          flipboard.app.R.string.session_expired_title_format,

          flipboard.app.R.string.settings_button,

          flipboard.app.R.string.share_button,

          flipboard.app.R.string.share_error_generic,

          flipboard.app.R.string.share_error_title,

          flipboard.app.R.string.share_file_provider_authorities,

          flipboard.app.R.string.share_this_passion_format,

          flipboard.app.R.string.shared_by_format,

          flipboard.app.R.string.shared_with_you,

          flipboard.app.R.string.show_hidden_comments,

          flipboard.app.R.string.show_less_like_this,

          flipboard.app.R.string.show_less_mute_domain,

          flipboard.app.R.string.signing_in,

          flipboard.app.R.string.smart_magazines_title,

          flipboard.app.R.string.social_error_short_title_format,

          flipboard.app.R.string.social_invite_message,

          flipboard.app.R.string.something_wrong_error_message,

          flipboard.app.R.string.sort_toc_tiles_alphabetical,

          flipboard.app.R.string.sort_toc_tiles_by_just_magazines,

          flipboard.app.R.string.sort_toc_tiles_by_just_people,

          flipboard.app.R.string.sort_toc_tiles_by_my_order,

          flipboard.app.R.string.sort_toc_tiles_by_social_sources,

          flipboard.app.R.string.source_magazines_title,

          flipboard.app.R.string.source_muted_subtitle_format,

          flipboard.app.R.string.source_muted_title_format,

          flipboard.app.R.string.sponsored_title,

          flipboard.app.R.string.sso_access_token_format_twitter,

          flipboard.app.R.string.stories_about_1_topic_and_more_html_format,

          flipboard.app.R.string.stories_about_2_topics_and_more_html_format,

          flipboard.app.R.string.stories_about_3_topics_and_more_html_format,

          flipboard.app.R.string.story_hidden_label_title,

          flipboard.app.R.string.subscription_required_alert_title,

          flipboard.app.R.string.take_photo,

          flipboard.app.R.string.thank_you_feedback,

          flipboard.app.R.string.this_story_wrong_topic_format,

          flipboard.app.R.string.toc_magazine_byline,

          flipboard.app.R.string.toc_no_items_error_msg,

          flipboard.app.R.string.trending_searches,

          flipboard.app.R.string.tune_less_description_with_topics,

          flipboard.app.R.string.tune_show_less,

          flipboard.app.R.string.tweeted_this_story,

          flipboard.app.R.string.unblock_user_with_name,

          flipboard.app.R.string.under_construction_msg,

          flipboard.app.R.string.undo_button,

          flipboard.app.R.string.unfollow_button,

          flipboard.app.R.string.unlike_error_title,

          flipboard.app.R.string.unlike_error_unsupported_format,

          flipboard.app.R.string.update_button,

          flipboard.app.R.string.updateaccount_failed_title,

          flipboard.app.R.string.upgrade_alert_title,

          flipboard.app.R.string.upload_bad_image,

          flipboard.app.R.string.upvoted_label,

          flipboard.app.R.string.vertical_create_placeholder_summary,

          flipboard.app.R.string.vertical_create_placeholder_title,

          flipboard.app.R.string.vertical_description_with_1_topic,

          flipboard.app.R.string.vertical_description_with_2_topics,

          flipboard.app.R.string.vertical_group_for_you,

          flipboard.app.R.string.vertical_group_popular,

          flipboard.app.R.string.view_on_web_popover,

          flipboard.app.R.string.write_a_caption_placeholder,

          flipboard.app.R.string.x_of_y,

          flipboard.app.R.string.yes_button,

          flipboard.app.R.string.your_profile,

          flipboard.app.R.string.zero_state_create_magazine_message,

          flipboard.app.R.string.zero_state_followers_title,

          flipboard.app.R.string.zero_state_like_items_subtitle,

          flipboard.app.R.string.zero_state_like_items_title,

          android.R.anim.fade_in,

          android.R.anim.fade_out,

          android.R.id.home,

          android.support.design.R.id.design_bottom_sheet,

    };
}
