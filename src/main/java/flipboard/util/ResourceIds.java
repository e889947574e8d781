package flipboard.util;

/*
* Helper that contains all Ids to references to local resources.
*/
public final class ResourceIds {
    /**
     * Lists, in one flat array, the resource ids gathered from the AppResources groups, followed
     * by four entries from the Android platform and the design support library.
     */
    public static int[] resourceIds = {

          flipboard.resources.AppResources.Anim.fade_in,

          flipboard.resources.AppResources.Anim.fade_out,

          flipboard.resources.AppResources.Anim.slide_in_from_end,

          flipboard.resources.AppResources.Anim.slide_in_from_start,

          flipboard.resources.AppResources.Anim.slide_out_to_end,

          flipboard.resources.AppResources.Anim.slide_out_to_start,

          flipboard.resources.AppResources.Anim.switch_app_in,

          flipboard.resources.AppResources.Anim.switch_app_out,

          flipboard.resources.AppResources.Bool.is_tablet,

          flipboard.resources.AppResources.Bool.is_tablet_large,

          flipboard.resources.AppResources.Bool.pref_disable_ad_budgeting_default,

          flipboard.resources.AppResources.Color2.auto_suggest_search_icon,

          flipboard.resources.AppResources.Color2.background_light,

          flipboard.resources.AppResources.Color2.black,

          flipboard.resources.AppResources.Color2.brand_red,

          flipboard.resources.AppResources.Color2.brand_red_dark,

          flipboard.resources.AppResources.Color2.cover_placeholder_background,

          flipboard.resources.AppResources.Color2.gradient_base,

          flipboard.resources.AppResources.Color2.gray,

          flipboard.resources.AppResources.Color2.gray40,

          flipboard.resources.AppResources.Color2.gray_dark,

          flipboard.resources.AppResources.Color2.gray_light,

          flipboard.resources.AppResources.Color2.gray_medium,

          flipboard.resources.AppResources.Color2.grey_text_attribution,

          flipboard.resources.AppResources.Color2.header_grey,

          flipboard.resources.AppResources.Color2.image_foreground_darkening,

          flipboard.resources.AppResources.Color2.image_foreground_darkening_medium,

          flipboard.resources.AppResources.Color2.image_foreground_darkening_mild,

          flipboard.resources.AppResources.Color2.lightgray_background,

          flipboard.resources.AppResources.Color2.nav_gray,

          flipboard.resources.AppResources.Color2.paper_white,

          flipboard.resources.AppResources.Color2.rich_item_white_pressed_color,

          flipboard.resources.AppResources.Color2.separator,

          flipboard.resources.AppResources.Color2.separator_inverted,

          flipboard.resources.AppResources.Color2.text_black,

          flipboard.resources.AppResources.Color2.text_lightgray,

          flipboard.resources.AppResources.Color2.text_white,

          flipboard.resources.AppResources.Color2.toc_tile_placeholder_1,

          flipboard.resources.AppResources.Color2.toc_tile_placeholder_2,

          flipboard.resources.AppResources.Color2.toc_tile_placeholder_3,

          flipboard.resources.AppResources.Color2.toc_tile_placeholder_4,

          flipboard.resources.AppResources.Color2.topic_tag_text,

          flipboard.resources.AppResources.Color2.translucent_black_30,

          flipboard.resources.AppResources.Color2.true_black,

          flipboard.resources.AppResources.Color2.twitter_blue,

          flipboard.resources.AppResources.Color2.white,

          flipboard.resources.AppResources.Color2.white_30,

          flipboard.resources.AppResources.Color2.white_50,

          flipboard.resources.AppResources.Dimen.action_bar_height,

          flipboard.resources.AppResources.Dimen.author_icon_size,

          flipboard.resources.AppResources.Dimen.comments_view_margin_half,

          flipboard.resources.AppResources.Dimen.comments_view_margin_indent,

          flipboard.resources.AppResources.Dimen.comments_view_margin_large,

          flipboard.resources.AppResources.Dimen.container_margin,

          flipboard.resources.AppResources.Dimen.content_drawer_notification_avatar,

          flipboard.resources.AppResources.Dimen.default_flagged_text_size,

          flipboard.resources.AppResources.Dimen.facepile_avatar_size,

          flipboard.resources.AppResources.Dimen.facepile_border_thickness,

          flipboard.resources.AppResources.Dimen.facepile_overlap,

          flipboard.resources.AppResources.Dimen.favorites_reorder_item_height,

          flipboard.resources.AppResources.Dimen.fltoolbar_busyview_size,

          flipboard.resources.AppResources.Dimen.header_title_fltoolbar,

          flipboard.resources.AppResources.Dimen.header_title_fltoolbar_min,

          flipboard.resources.AppResources.Dimen.home_carousel_board_creation_page_header_min_text_size,

          flipboard.resources.AppResources.Dimen.home_carousel_board_creation_page_search_icon_width,

          flipboard.resources.AppResources.Dimen.home_carousel_header_bottom_margin,

          flipboard.resources.AppResources.Dimen.home_carousel_header_height,

          flipboard.resources.AppResources.Dimen.home_carousel_header_main_icon_size,

          flipboard.resources.AppResources.Dimen.home_carousel_header_main_icon_touch_size,

          flipboard.resources.AppResources.Dimen.home_carousel_header_profile_icon_size,

          flipboard.resources.AppResources.Dimen.home_carousel_pull_to_refresh_offset,

          flipboard.resources.AppResources.Dimen.home_carousel_scrolling_item_border_inside,

          flipboard.resources.AppResources.Dimen.home_carousel_sliding_title_offset,

          flipboard.resources.AppResources.Dimen.home_carousel_title_bar_height,

          flipboard.resources.AppResources.Dimen.item_divider_thickness,

          flipboard.resources.AppResources.Dimen.item_space,

          flipboard.resources.AppResources.Dimen.item_space_extra,

          flipboard.resources.AppResources.Dimen.item_space_mini,

          flipboard.resources.AppResources.Dimen.item_space_more,

          flipboard.resources.AppResources.Dimen.item_space_overflow,

          flipboard.resources.AppResources.Dimen.item_space_small,

          flipboard.resources.AppResources.Dimen.item_space_very_small,

          flipboard.resources.AppResources.Dimen.popover_arrow_base,

          flipboard.resources.AppResources.Dimen.popover_arrow_height,

          flipboard.resources.AppResources.Dimen.popover_max_width,

          flipboard.resources.AppResources.Dimen.profile_avatar_size,

          flipboard.resources.AppResources.Dimen.profile_header_estimated_height,

          flipboard.resources.AppResources.Dimen.recommended_user_avatar_size,

          flipboard.resources.AppResources.Dimen.row_icon_size_notification,

          flipboard.resources.AppResources.Dimen.search_row_magazine_icon_width,

          flipboard.resources.AppResources.Dimen.section_item_between,

          flipboard.resources.AppResources.Dimen.section_item_cover_facepile_avatar_size,

          flipboard.resources.AppResources.Dimen.section_item_cover_title,

          flipboard.resources.AppResources.Dimen.section_item_image_page_margin,

          flipboard.resources.AppResources.Dimen.section_item_outside,

          flipboard.resources.AppResources.Dimen.section_post_cover_title_narrow,

          flipboard.resources.AppResources.Dimen.section_post_title_large,

          flipboard.resources.AppResources.Dimen.section_post_title_normal_phone,

          flipboard.resources.AppResources.Dimen.section_post_title_normal_tablet,

          flipboard.resources.AppResources.Dimen.section_post_title_small_phone,

          flipboard.resources.AppResources.Dimen.section_post_title_small_tablet,

          flipboard.resources.AppResources.Dimen.section_post_title_tiny,

          flipboard.resources.AppResources.Dimen.small_flagged_text_size,

          flipboard.resources.AppResources.Dimen.smart_icon_size_small,

          flipboard.resources.AppResources.Dimen.spacing_8,

          flipboard.resources.AppResources.Dimen.toc_filter_bar_height,

          flipboard.resources.AppResources.Dimen.toc_tile_title_size,

          flipboard.resources.AppResources.Dimen.topic_grid_spacing,

          flipboard.resources.AppResources.Dimen.topic_header_estimated_height,

          flipboard.resources.AppResources.Dimen.video_description_title_normal,

          flipboard.resources.AppResources.Dimen.video_description_title_small,

          flipboard.resources.AppResources.Dimen.video_horizontal_padding_normal,

          flipboard.resources.AppResources.Dimen.video_horizontal_padding_small,

          flipboard.resources.AppResources.Dimen.video_title_text_normal,

          flipboard.resources.AppResources.Dimen.video_title_text_small,

          flipboard.resources.AppResources.Dimen.video_vertical_padding_normal,

          flipboard.resources.AppResources.Dimen.video_vertical_padding_small,

          flipboard.resources.AppResources.Dimen.widget_avatar_large,

          flipboard.resources.AppResources.Drawable2.actionbar_facebook_messenger,

          flipboard.resources.AppResources.Drawable2.avatar_default,

          flipboard.resources.AppResources.Drawable2.background_pattern,

          flipboard.resources.AppResources.Drawable2.button_grey_background_with_outline,

          flipboard.resources.AppResources.Drawable2.camera,

          flipboard.resources.AppResources.Drawable2.community_join_button_background_join,

          flipboard.resources.AppResources.Drawable2.community_join_button_background_joined,

          flipboard.resources.AppResources.Drawable2.create_magazine_background,

          flipboard.resources.AppResources.Drawable2.dim_background,

          flipboard.resources.AppResources.Drawable2.dismiss,

          flipboard.resources.AppResources.Drawable2.fl_app_icon,

          flipboard.resources.AppResources.Drawable2.flipboard_status_bar,

          flipboard.resources.AppResources.Drawable2.follow_button,

          flipboard.resources.AppResources.Drawable2.ic_add_a_photo_circle,

          flipboard.resources.AppResources.Drawable2.ic_add_profilezero,

          flipboard.resources.AppResources.Drawable2.ic_add_source,

          flipboard.resources.AppResources.Drawable2.ic_android_profileicon,

          flipboard.resources.AppResources.Drawable2.ic_badge_add,

          flipboard.resources.AppResources.Drawable2.ic_badge_like,

          flipboard.resources.AppResources.Drawable2.ic_badge_twitter,

          flipboard.resources.AppResources.Drawable2.ic_comment_badge,

          flipboard.resources.AppResources.Drawable2.ic_error_outline_black,

          flipboard.resources.AppResources.Drawable2.ic_group_small,

          flipboard.resources.AppResources.Drawable2.ic_like_profilezero,

          flipboard.resources.AppResources.Drawable2.ic_people_black,

          flipboard.resources.AppResources.Drawable2.ic_redbolt,

          flipboard.resources.AppResources.Drawable2.ic_section_content_guide,

          flipboard.resources.AppResources.Drawable2.ic_smart_icon,

          flipboard.resources.AppResources.Drawable2.ic_smart_small,

          flipboard.resources.AppResources.Drawable2.icon_clear,

          flipboard.resources.AppResources.Drawable2.icon_profile_down,

          flipboard.resources.AppResources.Drawable2.icon_remove,

          flipboard.resources.AppResources.Drawable2.light_gray_box,

          flipboard.resources.AppResources.Drawable2.material_arrow_back_white_24dp,

          flipboard.resources.AppResources.Drawable2.material_share_white_24dp,

          flipboard.resources.AppResources.Drawable2.paperbutton_following,

          flipboard.resources.AppResources.Drawable2.paperbutton_following_dark,

          flipboard.resources.AppResources.Drawable2.paperbutton_round,

          flipboard.resources.AppResources.Drawable2.photos,

          flipboard.resources.AppResources.Drawable2.pull_refresh,

          flipboard.resources.AppResources.Drawable2.rich_item_grey_selector,

          flipboard.resources.AppResources.Drawable2.rich_item_white_selector,

          flipboard.resources.AppResources.Drawable2.search,

          flipboard.resources.AppResources.Drawable2.sports_baseball,

          flipboard.resources.AppResources.Drawable2.top_text_gradient,

          flipboard.resources.AppResources.Drawable2.topic_tag_border_gray_selector,

          flipboard.resources.AppResources.Drawable2.topic_tag_border_white_selector,

          flipboard.resources.AppResources.Drawable2.topic_tag_solid_red_selector,

          flipboard.resources.AppResources.Drawable2.vip_account,

          flipboard.resources.AppResources.Id.account_login_avatar,

          flipboard.resources.AppResources.Id.account_login_buttons_header,

          flipboard.resources.AppResources.Id.account_login_buttons_subheader,

          flipboard.resources.AppResources.Id.account_login_details_next_button,

          flipboard.resources.AppResources.Id.account_login_email_button,

          flipboard.resources.AppResources.Id.account_login_email_header,

          flipboard.resources.AppResources.Id.account_login_email_next_button,

          flipboard.resources.AppResources.Id.account_login_email_subheader,

          flipboard.resources.AppResources.Id.account_login_facebook_button,

          flipboard.resources.AppResources.Id.account_login_full_name,

          flipboard.resources.AppResources.Id.account_login_google_button,

          flipboard.resources.AppResources.Id.account_login_help_link,

          flipboard.resources.AppResources.Id.account_login_password,

          flipboard.resources.AppResources.Id.account_login_phone_button,

          flipboard.resources.AppResources.Id.account_login_samsung_button,

          flipboard.resources.AppResources.Id.account_login_tos_and_privacy_policy,

          flipboard.resources.AppResources.Id.account_login_twitter_button,

          flipboard.resources.AppResources.Id.account_login_username,

          flipboard.resources.AppResources.Id.account_login_username_or_email,

          flipboard.resources.AppResources.Id.account_login_viewflipper,

          flipboard.resources.AppResources.Id.action_list_item_description,

          flipboard.resources.AppResources.Id.action_list_item_icon,

          flipboard.resources.AppResources.Id.action_list_item_selected_icon,

          flipboard.resources.AppResources.Id.action_list_item_title,

          flipboard.resources.AppResources.Id.actionbar_franchise_more_text,

          flipboard.resources.AppResources.Id.actionbar_franchise_title,

          flipboard.resources.AppResources.Id.animated_gif_loading_tag,

          flipboard.resources.AppResources.Id.appwidget_cat_image_sports,

          flipboard.resources.AppResources.Id.appwidget_cat_text_social,

          flipboard.resources.AppResources.Id.appwidget_loading_logo,

          flipboard.resources.AppResources.Id.attribution,

          flipboard.resources.AppResources.Id.attribution_badge,

          flipboard.resources.AppResources.Id.attribution_face_pile,

          flipboard.resources.AppResources.Id.attribution_subtitle,

          flipboard.resources.AppResources.Id.attribution_title,

          flipboard.resources.AppResources.Id.audio_controls,

          flipboard.resources.AppResources.Id.author_name,

          flipboard.resources.AppResources.Id.autoplay_play_button,

          flipboard.resources.AppResources.Id.autoplay_progress_bar,

          flipboard.resources.AppResources.Id.autoplay_video_action_bar,

          flipboard.resources.AppResources.Id.autoplay_video_image,

          flipboard.resources.AppResources.Id.autoplay_video_publisher,

          flipboard.resources.AppResources.Id.autoplay_video_title,

          flipboard.resources.AppResources.Id.autoplay_video_view,

          flipboard.resources.AppResources.Id.avatar_chooser_option_row_icon,

          flipboard.resources.AppResources.Id.avatar_chooser_option_row_text,

          flipboard.resources.AppResources.Id.bag_board_search_field,

          flipboard.resources.AppResources.Id.bag_board_source_check,

          flipboard.resources.AppResources.Id.bag_board_source_image,

          flipboard.resources.AppResources.Id.bag_board_source_subtitle,

          flipboard.resources.AppResources.Id.bag_board_source_title,

          flipboard.resources.AppResources.Id.bag_board_sources_recyclerview,

          flipboard.resources.AppResources.Id.board_creator_boards_list,

          flipboard.resources.AppResources.Id.board_creator_bottom_line,

          flipboard.resources.AppResources.Id.board_creator_input,

          flipboard.resources.AppResources.Id.board_creator_loading_failed_viewstub,

          flipboard.resources.AppResources.Id.board_creator_loading_indicator,

          flipboard.resources.AppResources.Id.board_creator_mask,

          flipboard.resources.AppResources.Id.board_creator_search_icon,

          flipboard.resources.AppResources.Id.board_item_subtitle,

          flipboard.resources.AppResources.Id.board_item_title,

          flipboard.resources.AppResources.Id.board_list_header_title,

          flipboard.resources.AppResources.Id.board_related_topic_row_header,

          flipboard.resources.AppResources.Id.bottom_sheet_content_view,

          flipboard.resources.AppResources.Id.bottom_sheet_done_button,

          flipboard.resources.AppResources.Id.carousel_view,

          flipboard.resources.AppResources.Id.chrome,

          flipboard.resources.AppResources.Id.clear_recent_search,

          flipboard.resources.AppResources.Id.comment_actions_layout,

          flipboard.resources.AppResources.Id.comment_avatar,

          flipboard.resources.AppResources.Id.comment_body,

          flipboard.resources.AppResources.Id.comment_downvote,

          flipboard.resources.AppResources.Id.comment_name,

          flipboard.resources.AppResources.Id.comment_removing_progress,

          flipboard.resources.AppResources.Id.comment_removing_status_layout,

          flipboard.resources.AppResources.Id.comment_response_header,

          flipboard.resources.AppResources.Id.comment_service_icon,

          flipboard.resources.AppResources.Id.comment_stats,

          flipboard.resources.AppResources.Id.comment_timestamp,

          flipboard.resources.AppResources.Id.comment_upvote,

          flipboard.resources.AppResources.Id.comments_list,

          flipboard.resources.AppResources.Id.comments_preview,

          flipboard.resources.AppResources.Id.comments_progress,

          flipboard.resources.AppResources.Id.community_group_contributor_item_avatar,

          flipboard.resources.AppResources.Id.community_group_contributor_item_follow_button,

          flipboard.resources.AppResources.Id.community_group_contributor_item_subtitle,

          flipboard.resources.AppResources.Id.community_group_contributor_item_title,

          flipboard.resources.AppResources.Id.community_group_contributors_description,

          flipboard.resources.AppResources.Id.community_group_contributors_tab,

          flipboard.resources.AppResources.Id.community_group_contributors_title,

          flipboard.resources.AppResources.Id.community_group_contributors_view_pager,

          flipboard.resources.AppResources.Id.community_group_header_image,

          flipboard.resources.AppResources.Id.community_group_header_metric_bar,

          flipboard.resources.AppResources.Id.community_group_header_subtitle,

          flipboard.resources.AppResources.Id.community_group_header_title,

          flipboard.resources.AppResources.Id.community_group_join_avatar,

          flipboard.resources.AppResources.Id.community_group_join_bio,

          flipboard.resources.AppResources.Id.community_group_join_button,

          flipboard.resources.AppResources.Id.community_group_join_description,

          flipboard.resources.AppResources.Id.community_group_join_full_name,

          flipboard.resources.AppResources.Id.community_group_join_title,

          flipboard.resources.AppResources.Id.create_magazine_button,

          flipboard.resources.AppResources.Id.create_magazine_content,

          flipboard.resources.AppResources.Id.create_magazine_description,

          flipboard.resources.AppResources.Id.create_magazine_mode_text,

          flipboard.resources.AppResources.Id.create_magazine_privacy_text,

          flipboard.resources.AppResources.Id.create_magazine_privacy_toggle,

          flipboard.resources.AppResources.Id.create_magazine_space,

          flipboard.resources.AppResources.Id.create_magazine_title,

          flipboard.resources.AppResources.Id.create_magazine_view_flipper,

          flipboard.resources.AppResources.Id.debug_report_bug,

          flipboard.resources.AppResources.Id.debug_settings,

          flipboard.resources.AppResources.Id.desc_text,

          flipboard.resources.AppResources.Id.download_button,

          flipboard.resources.AppResources.Id.edu_sheet_action_primary,

          flipboard.resources.AppResources.Id.edu_sheet_action_secondary,

          flipboard.resources.AppResources.Id.edu_sheet_action_wrapper,

          flipboard.resources.AppResources.Id.edu_sheet_description,

          flipboard.resources.AppResources.Id.edu_sheet_title,

          flipboard.resources.AppResources.Id.explore_tab_list_view,

          flipboard.resources.AppResources.Id.favorites_remove_icon,

          flipboard.resources.AppResources.Id.favorites_reorder_count,

          flipboard.resources.AppResources.Id.favorites_reorder_icon,

          flipboard.resources.AppResources.Id.favorites_reorder_item_image,

          flipboard.resources.AppResources.Id.favorites_reorder_item_title_icon,

          flipboard.resources.AppResources.Id.favorites_reorder_item_title_text,

          flipboard.resources.AppResources.Id.favorites_reorder_recycler_view,

          flipboard.resources.AppResources.Id.flip_ui_header_text,

          flipboard.resources.AppResources.Id.flip_ui_item_description,

          flipboard.resources.AppResources.Id.flip_ui_item_image,

          flipboard.resources.AppResources.Id.flip_ui_item_title,

          flipboard.resources.AppResources.Id.follow_button_flipper,

          flipboard.resources.AppResources.Id.follow_button_internal,

          flipboard.resources.AppResources.Id.follow_discovery_list_header,

          flipboard.resources.AppResources.Id.follow_discovery_list_item_avatar,

          flipboard.resources.AppResources.Id.follow_discovery_list_item_follow_button,

          flipboard.resources.AppResources.Id.follow_discovery_list_item_subtitle,

          flipboard.resources.AppResources.Id.follow_discovery_list_item_title,

          flipboard.resources.AppResources.Id.followers_list_empty_state_button,

          flipboard.resources.AppResources.Id.followers_list_empty_state_container,

          flipboard.resources.AppResources.Id.followers_list_empty_state_description,

          flipboard.resources.AppResources.Id.followers_list_empty_state_icon,

          flipboard.resources.AppResources.Id.followers_list_empty_state_title,

          flipboard.resources.AppResources.Id.followers_list_recyclerview,

          flipboard.resources.AppResources.Id.following_button_internal,

          flipboard.resources.AppResources.Id.generic_webview_loading_progress,

          flipboard.resources.AppResources.Id.generic_webview_webview,

          flipboard.resources.AppResources.Id.global_commentary_comment_overflow_count,

          flipboard.resources.AppResources.Id.global_commentary_remainder_display_message,

          flipboard.resources.AppResources.Id.global_commentary_show_more_progress_bar,

          flipboard.resources.AppResources.Id.header_drop_arrow,

          flipboard.resources.AppResources.Id.header_title,

          flipboard.resources.AppResources.Id.header_title_image,

          flipboard.resources.AppResources.Id.home_carousel_header,

          flipboard.resources.AppResources.Id.home_carousel_header_creator_arrow,

          flipboard.resources.AppResources.Id.home_carousel_header_creator_logo_placeholder,

          flipboard.resources.AppResources.Id.home_carousel_header_logo,

          flipboard.resources.AppResources.Id.home_carousel_header_main_avatar,

          flipboard.resources.AppResources.Id.home_carousel_header_main_avatar_container,

          flipboard.resources.AppResources.Id.home_carousel_header_main_buttons_container,

          flipboard.resources.AppResources.Id.home_carousel_header_main_notifications_badge,

          flipboard.resources.AppResources.Id.home_carousel_header_main_notifications_container,

          flipboard.resources.AppResources.Id.home_carousel_header_main_toc,

          flipboard.resources.AppResources.Id.home_carousel_header_profile_arrow,

          flipboard.resources.AppResources.Id.home_carousel_header_profile_find_friends,

          flipboard.resources.AppResources.Id.home_carousel_header_profile_logo_placeholder,

          flipboard.resources.AppResources.Id.home_carousel_header_profile_search,

          flipboard.resources.AppResources.Id.home_carousel_header_profile_settings,

          flipboard.resources.AppResources.Id.home_carousel_header_wrapper,

          flipboard.resources.AppResources.Id.home_carousel_title_slider,

          flipboard.resources.AppResources.Id.home_carousel_viewpager,

          flipboard.resources.AppResources.Id.icon_button_icon,

          flipboard.resources.AppResources.Id.icon_button_loading_indicator,

          flipboard.resources.AppResources.Id.icon_button_loading_text,

          flipboard.resources.AppResources.Id.icon_button_loading_viewgroup,

          flipboard.resources.AppResources.Id.icon_button_text,

          flipboard.resources.AppResources.Id.image_load_subscriber_tag,

          flipboard.resources.AppResources.Id.item_action_bar_attribution,

          flipboard.resources.AppResources.Id.item_action_bar_caption,

          flipboard.resources.AppResources.Id.item_action_bar_comment_box,

          flipboard.resources.AppResources.Id.item_action_bar_flip_button,

          flipboard.resources.AppResources.Id.item_action_bar_like_button,

          flipboard.resources.AppResources.Id.item_action_bar_more_button,

          flipboard.resources.AppResources.Id.item_action_bar_social_text,

          flipboard.resources.AppResources.Id.item_facebook_ad_call_to_action,

          flipboard.resources.AppResources.Id.item_facebook_ad_choices_container,

          flipboard.resources.AppResources.Id.item_facebook_ad_excerpt,

          flipboard.resources.AppResources.Id.item_facebook_ad_image,

          flipboard.resources.AppResources.Id.item_facebook_ad_media,

          flipboard.resources.AppResources.Id.item_facebook_ad_media_layout,

          flipboard.resources.AppResources.Id.item_facebook_ad_promoted_text,

          flipboard.resources.AppResources.Id.item_facebook_ad_title,

          flipboard.resources.AppResources.Id.item_post_attribution_small,

          flipboard.resources.AppResources.Id.item_post_cover_attribution_small,

          flipboard.resources.AppResources.Id.item_post_cover_excerpt,

          flipboard.resources.AppResources.Id.item_post_cover_image,

          flipboard.resources.AppResources.Id.item_post_cover_options_icon,

          flipboard.resources.AppResources.Id.item_post_cover_title,

          flipboard.resources.AppResources.Id.item_post_cover_video,

          flipboard.resources.AppResources.Id.item_post_cover_video_indicator,

          flipboard.resources.AppResources.Id.item_post_excerpt,

          flipboard.resources.AppResources.Id.item_post_image,

          flipboard.resources.AppResources.Id.item_post_image_attribution,

          flipboard.resources.AppResources.Id.item_post_item_action_bar,

          flipboard.resources.AppResources.Id.item_post_publisher,

          flipboard.resources.AppResources.Id.item_post_tablet_attribution,

          flipboard.resources.AppResources.Id.item_post_tablet_buttons_container,

          flipboard.resources.AppResources.Id.item_post_tablet_excerpt,

          flipboard.resources.AppResources.Id.item_post_tablet_flip_button,

          flipboard.resources.AppResources.Id.item_post_tablet_image,

          flipboard.resources.AppResources.Id.item_post_tablet_image_attribution,

          flipboard.resources.AppResources.Id.item_post_tablet_overflow_button,

          flipboard.resources.AppResources.Id.item_post_tablet_title,

          flipboard.resources.AppResources.Id.item_post_title,

          flipboard.resources.AppResources.Id.item_post_topic_tag,

          flipboard.resources.AppResources.Id.item_post_video,

          flipboard.resources.AppResources.Id.item_post_video_indicator,

          flipboard.resources.AppResources.Id.list_header_action,

          flipboard.resources.AppResources.Id.list_header_title,

          flipboard.resources.AppResources.Id.list_item_action,

          flipboard.resources.AppResources.Id.list_item_description,

          flipboard.resources.AppResources.Id.list_item_icon,

          flipboard.resources.AppResources.Id.list_item_icon_badge,

          flipboard.resources.AppResources.Id.list_item_title,

          flipboard.resources.AppResources.Id.loading_failed_action_button,

          flipboard.resources.AppResources.Id.loading_failed_subtitle,

          flipboard.resources.AppResources.Id.loading_failed_title,

          flipboard.resources.AppResources.Id.loading_indicator_spinner,

          flipboard.resources.AppResources.Id.loading_indicator_with_text,

          flipboard.resources.AppResources.Id.magazine_action_privacy_toggle,

          flipboard.resources.AppResources.Id.magazine_grid_floating_action_button,

          flipboard.resources.AppResources.Id.magazine_grid_header_text,

          flipboard.resources.AppResources.Id.magazine_image,

          flipboard.resources.AppResources.Id.magazine_metrics,

          flipboard.resources.AppResources.Id.magazine_tile_icons_right_spacer,

          flipboard.resources.AppResources.Id.magazine_tile_image,

          flipboard.resources.AppResources.Id.magazine_tile_options,

          flipboard.resources.AppResources.Id.magazine_tile_private_icon,

          flipboard.resources.AppResources.Id.magazine_tile_subtitle,

          flipboard.resources.AppResources.Id.magazine_tile_title,

          flipboard.resources.AppResources.Id.magazine_tile_type_icon,

          flipboard.resources.AppResources.Id.menu_comment,

          flipboard.resources.AppResources.Id.menu_flip,

          flipboard.resources.AppResources.Id.menu_flip_compose,

          flipboard.resources.AppResources.Id.menu_like,

          flipboard.resources.AppResources.Id.menu_mark_unread,

          flipboard.resources.AppResources.Id.menu_mute_domain,

          flipboard.resources.AppResources.Id.menu_read_later,

          flipboard.resources.AppResources.Id.menu_report,

          flipboard.resources.AppResources.Id.menu_save_image,

          flipboard.resources.AppResources.Id.menu_share_social,

          flipboard.resources.AppResources.Id.menu_share_system,

          flipboard.resources.AppResources.Id.menu_show_less_like_this,

          flipboard.resources.AppResources.Id.menu_view_on_web,

          flipboard.resources.AppResources.Id.metric_name,

          flipboard.resources.AppResources.Id.metric_value,

          flipboard.resources.AppResources.Id.mraid_ad_promotion,

          flipboard.resources.AppResources.Id.mraid_container,

          flipboard.resources.AppResources.Id.no_content_busy,

          flipboard.resources.AppResources.Id.no_content_button,

          flipboard.resources.AppResources.Id.no_content_subtitle,

          flipboard.resources.AppResources.Id.no_content_text,

          flipboard.resources.AppResources.Id.panning_background_image,

          flipboard.resources.AppResources.Id.popup_root,

          flipboard.resources.AppResources.Id.profile_anonymous_signup_button,

          flipboard.resources.AppResources.Id.profile_cover_image,

          flipboard.resources.AppResources.Id.profile_cover_layout,

          flipboard.resources.AppResources.Id.profile_cover_publisher,

          flipboard.resources.AppResources.Id.profile_cover_title,

          flipboard.resources.AppResources.Id.profile_header_avatar,

          flipboard.resources.AppResources.Id.profile_header_avatar_placeholder,

          flipboard.resources.AppResources.Id.profile_header_bio,

          flipboard.resources.AppResources.Id.profile_header_card,

          flipboard.resources.AppResources.Id.profile_header_followers_count,

          flipboard.resources.AppResources.Id.profile_header_followers_count_separator,

          flipboard.resources.AppResources.Id.profile_header_metric_bar,

          flipboard.resources.AppResources.Id.profile_header_name,

          flipboard.resources.AppResources.Id.profile_header_username,

          flipboard.resources.AppResources.Id.profile_header_username_and_followers_count,

          flipboard.resources.AppResources.Id.profile_page_anonymous_edu,

          flipboard.resources.AppResources.Id.profile_page_app_bar_layout,

          flipboard.resources.AppResources.Id.profile_page_content_container,

          flipboard.resources.AppResources.Id.profile_page_header,

          flipboard.resources.AppResources.Id.profile_page_header_find_friends,

          flipboard.resources.AppResources.Id.profile_page_header_settings,

          flipboard.resources.AppResources.Id.promoted_label,

          flipboard.resources.AppResources.Id.promoted_video_call_to_action,

          flipboard.resources.AppResources.Id.promoted_video_description,

          flipboard.resources.AppResources.Id.promoted_video_fallback_image,

          flipboard.resources.AppResources.Id.promoted_video_frame,

          flipboard.resources.AppResources.Id.promoted_video_play_button,

          flipboard.resources.AppResources.Id.promoted_video_progress_bar,

          flipboard.resources.AppResources.Id.promoted_video_text,

          flipboard.resources.AppResources.Id.promoted_video_title,

          flipboard.resources.AppResources.Id.promoted_video_video_view,

          flipboard.resources.AppResources.Id.pull_to_refresh_arrow,

          flipboard.resources.AppResources.Id.pull_to_refresh_text,

          flipboard.resources.AppResources.Id.recent_search_title,

          flipboard.resources.AppResources.Id.recent_trending_search_item_text,

          flipboard.resources.AppResources.Id.removed_text,

          flipboard.resources.AppResources.Id.result_icon,

          flipboard.resources.AppResources.Id.row_notification_attribution_badge,

          flipboard.resources.AppResources.Id.row_notification_author_avatar,

          flipboard.resources.AppResources.Id.row_notification_follow_button,

          flipboard.resources.AppResources.Id.row_notification_indicator_view,

          flipboard.resources.AppResources.Id.row_notification_item_image,

          flipboard.resources.AppResources.Id.row_notification_reply_button,

          flipboard.resources.AppResources.Id.row_notification_text,

          flipboard.resources.AppResources.Id.row_notification_title_text,

          flipboard.resources.AppResources.Id.search_auto_suggest_icon,

          flipboard.resources.AppResources.Id.search_auto_suggest_text,

          flipboard.resources.AppResources.Id.search_result_topic_tag,

          flipboard.resources.AppResources.Id.search_view,

          flipboard.resources.AppResources.Id.search_view_back_button,

          flipboard.resources.AppResources.Id.search_view_input,

          flipboard.resources.AppResources.Id.search_view_result_view_flipper,

          flipboard.resources.AppResources.Id.section_block_user_toggle,

          flipboard.resources.AppResources.Id.section_content_guide_content,

          flipboard.resources.AppResources.Id.section_content_guide_content_list,

          flipboard.resources.AppResources.Id.section_content_guide_header,

          flipboard.resources.AppResources.Id.section_content_guide_header_author_avatar,

          flipboard.resources.AppResources.Id.section_content_guide_header_author_name,

          flipboard.resources.AppResources.Id.section_content_guide_header_author_row,

          flipboard.resources.AppResources.Id.section_content_guide_header_description,

          flipboard.resources.AppResources.Id.section_content_guide_header_options,

          flipboard.resources.AppResources.Id.section_content_guide_header_section_avatar,

          flipboard.resources.AppResources.Id.section_content_guide_header_title,

          flipboard.resources.AppResources.Id.section_content_guide_logo,

          flipboard.resources.AppResources.Id.section_content_guide_overflow_options,

          flipboard.resources.AppResources.Id.section_content_guide_subtitle,

          flipboard.resources.AppResources.Id.section_cover_author,

          flipboard.resources.AppResources.Id.section_cover_background_image,

          flipboard.resources.AppResources.Id.section_cover_bottom_gradient,

          flipboard.resources.AppResources.Id.section_cover_contributor_avatars,

          flipboard.resources.AppResources.Id.section_cover_contributors_info,

          flipboard.resources.AppResources.Id.section_cover_info,

          flipboard.resources.AppResources.Id.section_cover_invite_contributors,

          flipboard.resources.AppResources.Id.section_cover_metric_bar,

          flipboard.resources.AppResources.Id.section_cover_privacy_icon,

          flipboard.resources.AppResources.Id.section_cover_subtitle,

          flipboard.resources.AppResources.Id.section_cover_title,

          flipboard.resources.AppResources.Id.section_edit_magazine,

          flipboard.resources.AppResources.Id.section_flip_into,

          flipboard.resources.AppResources.Id.section_flip_view,

          flipboard.resources.AppResources.Id.section_item_prominence_override,

          flipboard.resources.AppResources.Id.section_mute_user,

          flipboard.resources.AppResources.Id.section_open_content_drawer,

          flipboard.resources.AppResources.Id.section_open_search,

          flipboard.resources.AppResources.Id.section_remove_self_as_contributor,

          flipboard.resources.AppResources.Id.section_report_user,

          flipboard.resources.AppResources.Id.section_reset_cover_magazine,

          flipboard.resources.AppResources.Id.section_share_section,

          flipboard.resources.AppResources.Id.section_shopping_cart,

          flipboard.resources.AppResources.Id.section_sync_offline,

          flipboard.resources.AppResources.Id.section_to_top,

          flipboard.resources.AppResources.Id.section_view_flipview,

          flipboard.resources.AppResources.Id.section_view_scrubber,

          flipboard.resources.AppResources.Id.see_all_text,

          flipboard.resources.AppResources.Id.similar_items_recycler_view,

          flipboard.resources.AppResources.Id.similar_story_publisher,

          flipboard.resources.AppResources.Id.similar_story_title,

          flipboard.resources.AppResources.Id.similar_story_view,

          flipboard.resources.AppResources.Id.storyboard_progress_bar,

          flipboard.resources.AppResources.Id.storyboard_video_frame,

          flipboard.resources.AppResources.Id.storyboard_video_play_button,

          flipboard.resources.AppResources.Id.storyboard_video_view,

          flipboard.resources.AppResources.Id.sub_title_text,

          flipboard.resources.AppResources.Id.terms_of_use_dialog_continue_button,

          flipboard.resources.AppResources.Id.terms_of_use_dialog_terms,

          flipboard.resources.AppResources.Id.title,

          flipboard.resources.AppResources.Id.title_text,

          flipboard.resources.AppResources.Id.toc_filter_bar_container,

          flipboard.resources.AppResources.Id.toc_filter_button,

          flipboard.resources.AppResources.Id.toc_grid_tile_options,

          flipboard.resources.AppResources.Id.toc_recyclerview,

          flipboard.resources.AppResources.Id.toc_refresh_button,

          flipboard.resources.AppResources.Id.toc_search_bar,

          flipboard.resources.AppResources.Id.toc_swipe_refresh_layout,

          flipboard.resources.AppResources.Id.toolbar,

          flipboard.resources.AppResources.Id.toolbar_up_text,

          flipboard.resources.AppResources.Id.topic_1,

          flipboard.resources.AppResources.Id.topic_2,

          flipboard.resources.AppResources.Id.topic_3,

          flipboard.resources.AppResources.Id.topic_4,

          flipboard.resources.AppResources.Id.topic_customize_done,

          flipboard.resources.AppResources.Id.topic_customize_nav_back_button,

          flipboard.resources.AppResources.Id.topic_customize_picker,

          flipboard.resources.AppResources.Id.topic_customize_search_bar,

          flipboard.resources.AppResources.Id.topic_customize_search_icon,

          flipboard.resources.AppResources.Id.topic_name,

          flipboard.resources.AppResources.Id.topic_select,

          flipboard.resources.AppResources.Id.user_list_follower_count,

          flipboard.resources.AppResources.Id.user_list_row_avatar,

          flipboard.resources.AppResources.Id.user_list_row_description,

          flipboard.resources.AppResources.Id.user_list_row_title,

          flipboard.resources.AppResources.Id.vast_call_to_action,

          flipboard.resources.AppResources.Id.vast_video_caption,

          flipboard.resources.AppResources.Id.vast_video_footer,

          flipboard.resources.AppResources.Id.vast_video_label,

          flipboard.resources.AppResources.Id.web_loading_progress,

          flipboard.resources.AppResources.Id.web_preview,

          flipboard.resources.AppResources.Id.widget,

          flipboard.resources.AppResources.Id.widget_author,

          flipboard.resources.AppResources.Id.widget_avatar,

          flipboard.resources.AppResources.Id.widget_background_image,

          flipboard.resources.AppResources.Id.widget_chevron_next,

          flipboard.resources.AppResources.Id.widget_chevron_previous,

          flipboard.resources.AppResources.Id.widget_logo,

          flipboard.resources.AppResources.Id.widget_plus_list,

          flipboard.resources.AppResources.Id.widget_progress_bar,

          flipboard.resources.AppResources.Id.widget_referrer,

          flipboard.resources.AppResources.Id.widget_title,

          flipboard.resources.AppResources.Id.zero_state_image,

          flipboard.resources.AppResources.Id.zero_state_layout,

          flipboard.resources.AppResources.Id.zero_state_subtitle,

          flipboard.resources.AppResources.Id.zero_state_title,

          flipboard.resources.AppResources.IntegerRes.user_bio_max_length,

          flipboard.resources.AppResources.IntegerRes.user_full_name_max_length,

          flipboard.resources.AppResources.Layout2.account_login_full_screen,

          flipboard.resources.AppResources.Layout2.action_list_info_header,

          flipboard.resources.AppResources.Layout2.action_list_item,

          flipboard.resources.AppResources.Layout2.actionbar_home_button_sstream,

          flipboard.resources.AppResources.Layout2.actionbar_home_button_sstream_inverted,

          flipboard.resources.AppResources.Layout2.activity_image_popup,

          flipboard.resources.AppResources.Layout2.appwidget_large,

          flipboard.resources.AppResources.Layout2.appwidget_loading,

          flipboard.resources.AppResources.Layout2.appwidget_loading_small,

          flipboard.resources.AppResources.Layout2.appwidget_medium,

          flipboard.resources.AppResources.Layout2.appwidget_sample_large,

          flipboard.resources.AppResources.Layout2.appwidget_sample_medium,

          flipboard.resources.AppResources.Layout2.appwidget_sample_one_tile_small,

          flipboard.resources.AppResources.Layout2.appwidget_small,

          flipboard.resources.AppResources.Layout2.attribution_item_action_bar,

          flipboard.resources.AppResources.Layout2.audio_item_core,

          flipboard.resources.AppResources.Layout2.audio_item_land,

          flipboard.resources.AppResources.Layout2.avatar_chooser_option_row,

          flipboard.resources.AppResources.Layout2.bag_board_source,

          flipboard.resources.AppResources.Layout2.bag_board_sources,

          flipboard.resources.AppResources.Layout2.board_creator,

          flipboard.resources.AppResources.Layout2.board_item,

          flipboard.resources.AppResources.Layout2.board_list_header,

          flipboard.resources.AppResources.Layout2.board_related_topic_row,

          flipboard.resources.AppResources.Layout2.board_related_topic_row_header,

          flipboard.resources.AppResources.Layout2.board_related_topic_view,

          flipboard.resources.AppResources.Layout2.board_topic_customize_view,

          flipboard.resources.AppResources.Layout2.bottom_sheet_content_view,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_comment,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_comment_overflow,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_header,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_related_magazines,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_reply_to_thread_button,

          flipboard.resources.AppResources.Layout2.commentary_viewholder_thread_overflow,

          flipboard.resources.AppResources.Layout2.community_group_contributor_item,

          flipboard.resources.AppResources.Layout2.community_group_contributors,

          flipboard.resources.AppResources.Layout2.community_group_header,

          flipboard.resources.AppResources.Layout2.community_group_join_button,

          flipboard.resources.AppResources.Layout2.community_group_join_view,

          flipboard.resources.AppResources.Layout2.content_drawer_row_header,

          flipboard.resources.AppResources.Layout2.content_drawer_row_loading,

          flipboard.resources.AppResources.Layout2.content_drawer_row_notification,

          flipboard.resources.AppResources.Layout2.create_magazine_flow,

          flipboard.resources.AppResources.Layout2.detail_item_web,

          flipboard.resources.AppResources.Layout2.detail_item_web_tablet,

          flipboard.resources.AppResources.Layout2.edu_sheet,

          flipboard.resources.AppResources.Layout2.favorites_reorder_item_view,

          flipboard.resources.AppResources.Layout2.favorites_reorder_view,

          flipboard.resources.AppResources.Layout2.flagged_item,

          flipboard.resources.AppResources.Layout2.flip_ui_header,

          flipboard.resources.AppResources.Layout2.flip_ui_item,

          flipboard.resources.AppResources.Layout2.follow_button,

          flipboard.resources.AppResources.Layout2.followers_list,

          flipboard.resources.AppResources.Layout2.fragment_discovery_explore_tab_list_view,

          flipboard.resources.AppResources.Layout2.generic_webview,

          flipboard.resources.AppResources.Layout2.hint_popover_content,

          flipboard.resources.AppResources.Layout2.home_carousel,

          flipboard.resources.AppResources.Layout2.home_carousel_header,

          flipboard.resources.AppResources.Layout2.icon_button,

          flipboard.resources.AppResources.Layout2.item_action_bar,

          flipboard.resources.AppResources.Layout2.item_action_topic_disinterest_submenu_list_item,

          flipboard.resources.AppResources.Layout2.item_action_topic_guide,

          flipboard.resources.AppResources.Layout2.item_activity,

          flipboard.resources.AppResources.Layout2.item_ad,

          flipboard.resources.AppResources.Layout2.item_album,

          flipboard.resources.AppResources.Layout2.item_autoplay_video,

          flipboard.resources.AppResources.Layout2.item_facebook_ad,

          flipboard.resources.AppResources.Layout2.item_follow_discovery_list,

          flipboard.resources.AppResources.Layout2.item_follow_discovery_list_item,

          flipboard.resources.AppResources.Layout2.item_image_phone,

          flipboard.resources.AppResources.Layout2.item_image_tablet,

          flipboard.resources.AppResources.Layout2.item_list_tablet,

          flipboard.resources.AppResources.Layout2.item_mraid_ad,

          flipboard.resources.AppResources.Layout2.item_native_ad,

          flipboard.resources.AppResources.Layout2.item_pagebox_grid,

          flipboard.resources.AppResources.Layout2.item_pagebox_list,

          flipboard.resources.AppResources.Layout2.item_pagebox_paginated_carousel,

          flipboard.resources.AppResources.Layout2.item_post_cover_phone,

          flipboard.resources.AppResources.Layout2.item_post_enumerated,

          flipboard.resources.AppResources.Layout2.item_post_phone,

          flipboard.resources.AppResources.Layout2.item_post_tablet,

          flipboard.resources.AppResources.Layout2.item_rate_me,

          flipboard.resources.AppResources.Layout2.item_round_up,

          flipboard.resources.AppResources.Layout2.item_status,

          flipboard.resources.AppResources.Layout2.item_storyboard,

          flipboard.resources.AppResources.Layout2.item_storyboard_video,

          flipboard.resources.AppResources.Layout2.item_video_ad,

          flipboard.resources.AppResources.Layout2.list_header,

          flipboard.resources.AppResources.Layout2.list_item,

          flipboard.resources.AppResources.Layout2.magazine_grid_header,

          flipboard.resources.AppResources.Layout2.magazine_search_result,

          flipboard.resources.AppResources.Layout2.magazine_tile,

          flipboard.resources.AppResources.Layout2.no_content,

          flipboard.resources.AppResources.Layout2.notifications_shared_with_you_row,

          flipboard.resources.AppResources.Layout2.package_article,

          flipboard.resources.AppResources.Layout2.privacy_item,

          flipboard.resources.AppResources.Layout2.profile_cover_view,

          flipboard.resources.AppResources.Layout2.profile_header,

          flipboard.resources.AppResources.Layout2.profile_metric_bar_item,

          flipboard.resources.AppResources.Layout2.profile_page,

          flipboard.resources.AppResources.Layout2.pull_to_load_more,

          flipboard.resources.AppResources.Layout2.pull_to_refresh,

          flipboard.resources.AppResources.Layout2.recent_search_header,

          flipboard.resources.AppResources.Layout2.recent_trending_item,

          flipboard.resources.AppResources.Layout2.search_auto_suggest,

          flipboard.resources.AppResources.Layout2.search_no_results,

          flipboard.resources.AppResources.Layout2.search_screen_layout,

          flipboard.resources.AppResources.Layout2.search_see_all,

          flipboard.resources.AppResources.Layout2.search_view_new,

          flipboard.resources.AppResources.Layout2.section_content_guide,

          flipboard.resources.AppResources.Layout2.section_content_guide_header,

          flipboard.resources.AppResources.Layout2.section_cover,

          flipboard.resources.AppResources.Layout2.section_header,

          flipboard.resources.AppResources.Layout2.section_link_item_core,

          flipboard.resources.AppResources.Layout2.section_link_item_land,

          flipboard.resources.AppResources.Layout2.section_title_view,

          flipboard.resources.AppResources.Layout2.section_with_scrubber,

          flipboard.resources.AppResources.Layout2.similar_story,

          flipboard.resources.AppResources.Layout2.similar_story_header,

          flipboard.resources.AppResources.Layout2.source_profile_search_result,

          flipboard.resources.AppResources.Layout2.terms_of_use_dialog,

          flipboard.resources.AppResources.Layout2.toc,

          flipboard.resources.AppResources.Layout2.toc_grid_tile,

          flipboard.resources.AppResources.Layout2.toc_with_header,

          flipboard.resources.AppResources.Layout2.toolbar_inverted,

          flipboard.resources.AppResources.Layout2.toolbar_regular,

          flipboard.resources.AppResources.Layout2.toolbar_text_button,

          flipboard.resources.AppResources.Layout2.toolbar_up_to_flipboard,

          flipboard.resources.AppResources.Layout2.topic_search_result,

          flipboard.resources.AppResources.Layout2.user_list_row,

          flipboard.resources.AppResources.Layout2.user_list_row_follower_count,

          flipboard.resources.AppResources.Layout2.user_list_row_loading,

          flipboard.resources.AppResources.Menu2.debug_options,

          flipboard.resources.AppResources.Menu2.section_screen,

          flipboard.resources.AppResources.Menu2.social_actions,

          flipboard.resources.AppResources.ResString.accept_button,

          flipboard.resources.AppResources.ResString.accept_invite_alert_message,

          flipboard.resources.AppResources.ResString.accept_invite_alert_title,

          flipboard.resources.AppResources.ResString.accept_invite_flipboard_account_required_alert_title,

          flipboard.resources.AppResources.ResString.accept_invite_success_action_button,

          flipboard.resources.AppResources.ResString.accept_invite_success_message,

          flipboard.resources.AppResources.ResString.action_sheet_add_to_home,

          flipboard.resources.AppResources.ResString.action_sheet_delete_section,

          flipboard.resources.AppResources.ResString.action_sheet_delete_subtitle_format,

          flipboard.resources.AppResources.ResString.action_sheet_edit_section_format,

          flipboard.resources.AppResources.ResString.action_sheet_edit_sources,

          flipboard.resources.AppResources.ResString.action_sheet_move_to_top,

          flipboard.resources.AppResources.ResString.action_sheet_promote_to_cover,

          flipboard.resources.AppResources.ResString.action_sheet_remove,

          flipboard.resources.AppResources.ResString.action_sheet_remove_comment,

          flipboard.resources.AppResources.ResString.action_sheet_remove_from_group,

          flipboard.resources.AppResources.ResString.action_sheet_remove_from_home,

          flipboard.resources.AppResources.ResString.action_sheet_remove_from_home_subtitle_format,

          flipboard.resources.AppResources.ResString.action_sheet_remove_self_from_contributors,

          flipboard.resources.AppResources.ResString.action_sheet_reset_cover,

          flipboard.resources.AppResources.ResString.add_another,

          flipboard.resources.AppResources.ResString.add_button,

          flipboard.resources.AppResources.ResString.add_contributors_row_description,

          flipboard.resources.AppResources.ResString.add_contributors_title,

          flipboard.resources.AppResources.ResString.add_sources_row_description,

          flipboard.resources.AppResources.ResString.add_sources_row_title,

          flipboard.resources.AppResources.ResString.added_this_story,

          flipboard.resources.AppResources.ResString.added_to_magazine_format,

          flipboard.resources.AppResources.ResString.all_tiles,

          flipboard.resources.AppResources.ResString.appwidget_v2_cat_facebook,

          flipboard.resources.AppResources.ResString.are_you_sure,

          flipboard.resources.AppResources.ResString.asset_prefix,

          flipboard.resources.AppResources.ResString.attribution_inline_activity_separator,

          flipboard.resources.AppResources.ResString.attribution_quote_tweet_subtitle,

          flipboard.resources.AppResources.ResString.attribution_retweet_subtitle,

          flipboard.resources.AppResources.ResString.audio_error_message_check_internet_connection,

          flipboard.resources.AppResources.ResString.back_button,

          flipboard.resources.AppResources.ResString.block_user_alert_message,

          flipboard.resources.AppResources.ResString.block_user_alert_title,

          flipboard.resources.AppResources.ResString.block_user_cancel_button,

          flipboard.resources.AppResources.ResString.block_user_confirm_button,

          flipboard.resources.AppResources.ResString.block_user_with_name,

          flipboard.resources.AppResources.ResString.cancel_button,

          flipboard.resources.AppResources.ResString.choose_existing_photo,

          flipboard.resources.AppResources.ResString.cn_upgrade_hidden_version_alert_message,

          flipboard.resources.AppResources.ResString.collect_and_share_stories,

          flipboard.resources.AppResources.ResString.comment_single_inline_format,

          flipboard.resources.AppResources.ResString.comments_multiple_inline_format,

          flipboard.resources.AppResources.ResString.community_group_all_members,

          flipboard.resources.AppResources.ResString.community_group_confirm_leave,

          flipboard.resources.AppResources.ResString.community_group_experts,

          flipboard.resources.AppResources.ResString.community_group_join_button_text,

          flipboard.resources.AppResources.ResString.community_group_join_welcome_description,

          flipboard.resources.AppResources.ResString.community_group_join_welcome_title,

          flipboard.resources.AppResources.ResString.community_group_joined_button_text,

          flipboard.resources.AppResources.ResString.community_group_leave_dialog_message,

          flipboard.resources.AppResources.ResString.community_group_leave_group_dialog_title,

          flipboard.resources.AppResources.ResString.compose_screen_pick_source,

          flipboard.resources.AppResources.ResString.compose_upload_failed_title,

          flipboard.resources.AppResources.ResString.compose_url_shorten_error,

          flipboard.resources.AppResources.ResString.confirm_accept_invite_prompt_title_format,

          flipboard.resources.AppResources.ResString.confirm_mute_user_optional_msg_format,

          flipboard.resources.AppResources.ResString.contact_us,

          flipboard.resources.AppResources.ResString.continue_button,

          flipboard.resources.AppResources.ResString.contributor_magazines_title,

          flipboard.resources.AppResources.ResString.contributors_header,

          flipboard.resources.AppResources.ResString.copy_button,

          flipboard.resources.AppResources.ResString.cover_stories_provenance_and_more,

          flipboard.resources.AppResources.ResString.create_account_prompt_smart_magazines,

          flipboard.resources.AppResources.ResString.create_account_prompt_title,

          flipboard.resources.AppResources.ResString.create_magazine_progress_text,

          flipboard.resources.AppResources.ResString.create_new_magazine,

          flipboard.resources.AppResources.ResString.createaccount_failed_title,

          flipboard.resources.AppResources.ResString.debug,

          flipboard.resources.AppResources.ResString.delete_button,

          flipboard.resources.AppResources.ResString.delete_section_alert_message_format,

          flipboard.resources.AppResources.ResString.delete_section_alert_title,

          flipboard.resources.AppResources.ResString.done_button,

          flipboard.resources.AppResources.ResString.dot_separator,

          flipboard.resources.AppResources.ResString.download_failed,

          flipboard.resources.AppResources.ResString.downvoted_label,

          flipboard.resources.AppResources.ResString.edit_button,

          flipboard.resources.AppResources.ResString.edit_magazine_error_message,

          flipboard.resources.AppResources.ResString.edit_magazine_title,

          flipboard.resources.AppResources.ResString.editing_magazine_progress_text,

          flipboard.resources.AppResources.ResString.edu_how_to_add_magazines_later,

          flipboard.resources.AppResources.ResString.edu_profile_magazine_options,

          flipboard.resources.AppResources.ResString.edu_want_to_add_another_magazine,

          flipboard.resources.AppResources.ResString.email_body_footer_format,

          flipboard.resources.AppResources.ResString.email_invite_to_contrubute_body_format,

          flipboard.resources.AppResources.ResString.email_invite_to_contrubute_subject_format,

          flipboard.resources.AppResources.ResString.facebook_open_graph_alert_message,

          flipboard.resources.AppResources.ResString.facebook_open_graph_alert_title,

          flipboard.resources.AppResources.ResString.favorites_full_alert_message_format,

          flipboard.resources.AppResources.ResString.favorites_full_alert_title,

          flipboard.resources.AppResources.ResString.favorites_full_edit_home_button_title,

          flipboard.resources.AppResources.ResString.find_friends_no_internet_text,

          flipboard.resources.AppResources.ResString.find_friends_request_error_text,

          flipboard.resources.AppResources.ResString.find_more_verticals_placeholder,

          flipboard.resources.AppResources.ResString.find_people_to_follow_button,

          flipboard.resources.AppResources.ResString.find_your_passion_title,

          flipboard.resources.AppResources.ResString.find_your_passion_title_intl,

          flipboard.resources.AppResources.ResString.first_launch_cover_page_sign_in,

          flipboard.resources.AppResources.ResString.first_launch_cover_title,

          flipboard.resources.AppResources.ResString.first_launch_required_to_accept_invite_message,

          flipboard.resources.AppResources.ResString.fl_account_create_button_title,

          flipboard.resources.AppResources.ResString.fl_account_email_label,

          flipboard.resources.AppResources.ResString.fl_account_login_failed_offline_message,

          flipboard.resources.AppResources.ResString.fl_account_login_or_signup,

          flipboard.resources.AppResources.ResString.fl_account_login_subheader,

          flipboard.resources.AppResources.ResString.fl_account_progress_create,

          flipboard.resources.AppResources.ResString.fl_account_reason_invalid_characters,

          flipboard.resources.AppResources.ResString.fl_account_reason_invalid_email,

          flipboard.resources.AppResources.ResString.fl_account_reason_required,

          flipboard.resources.AppResources.ResString.fl_account_reason_taken,

          flipboard.resources.AppResources.ResString.fl_account_reason_too_long,

          flipboard.resources.AppResources.ResString.fl_account_reason_too_short,

          flipboard.resources.AppResources.ResString.fl_account_signup_subheader,

          flipboard.resources.AppResources.ResString.fl_account_username_status_available,

          flipboard.resources.AppResources.ResString.fl_account_username_status_checking,

          flipboard.resources.AppResources.ResString.fl_account_username_status_current,

          flipboard.resources.AppResources.ResString.flag_inappropriate,

          flipboard.resources.AppResources.ResString.flag_inappropriate_confirm_message,

          flipboard.resources.AppResources.ResString.flag_inappropriate_confirm_title,

          flipboard.resources.AppResources.ResString.flip_down_to_refresh,

          flipboard.resources.AppResources.ResString.flip_error_delete_failed,

          flipboard.resources.AppResources.ResString.flip_error_generic,

          flipboard.resources.AppResources.ResString.flip_feed_empty_placeholder,

          flipboard.resources.AppResources.ResString.flip_up_to_load_more,

          flipboard.resources.AppResources.ResString.flipboard_app_title,

          flipboard.resources.AppResources.ResString.flipboard_username_format,

          flipboard.resources.AppResources.ResString.follow_discovery_title,

          flipboard.resources.AppResources.ResString.follow_invite_email_body_html,

          flipboard.resources.AppResources.ResString.follow_invite_email_subject,

          flipboard.resources.AppResources.ResString.follow_someone_else_empty_followers_list,

          flipboard.resources.AppResources.ResString.follower_header_view_placeholder_format,

          flipboard.resources.AppResources.ResString.follower_header_view_placeholder_singular,

          flipboard.resources.AppResources.ResString.follower_list_header_plural_format,

          flipboard.resources.AppResources.ResString.follower_list_header_singular,

          flipboard.resources.AppResources.ResString.follower_list_magazine_my_followers_plural_format,

          flipboard.resources.AppResources.ResString.follower_list_magazine_my_followers_singular,

          flipboard.resources.AppResources.ResString.follower_list_magazine_other_followers_plural_format,

          flipboard.resources.AppResources.ResString.follower_list_magazine_other_followers_singular_format,

          flipboard.resources.AppResources.ResString.franchise_hidden_success_subtitle_format,

          flipboard.resources.AppResources.ResString.franchise_hidden_success_title,

          flipboard.resources.AppResources.ResString.ft_login_free_user_limited_access_alert_message,

          flipboard.resources.AppResources.ResString.ft_login_standard_user_limited_access_alert_message,

          flipboard.resources.AppResources.ResString.ft_login_standard_user_limited_access_alert_title,

          flipboard.resources.AppResources.ResString.generic_login_err_title,

          flipboard.resources.AppResources.ResString.generic_social_error_message_generic,

          flipboard.resources.AppResources.ResString.generic_unauthorized_err_msg,

          flipboard.resources.AppResources.ResString.get_more_topics,

          flipboard.resources.AppResources.ResString.get_more_topics_explanation,

          flipboard.resources.AppResources.ResString.help_button,

          flipboard.resources.AppResources.ResString.hidden_item_text_hidden,

          flipboard.resources.AppResources.ResString.hidden_item_text_marked_inappropriate,

          flipboard.resources.AppResources.ResString.hidden_item_text_removed,

          flipboard.resources.AppResources.ResString.hide_confirm_button,

          flipboard.resources.AppResources.ResString.hide_franchise_title_format,

          flipboard.resources.AppResources.ResString.hint_flip_directions_dismiss,

          flipboard.resources.AppResources.ResString.home_maximum_number_error_message,

          flipboard.resources.AppResources.ResString.how_is_this_off_topic,

          flipboard.resources.AppResources.ResString.internal_report_bug,

          flipboard.resources.AppResources.ResString.item_banner_slogan,

          flipboard.resources.AppResources.ResString.join_group_progress_text,

          flipboard.resources.AppResources.ResString.less_like_this_mute_domain,

          flipboard.resources.AppResources.ResString.less_like_this_not_interesting,

          flipboard.resources.AppResources.ResString.less_like_this_off_topic,

          flipboard.resources.AppResources.ResString.liked_this_inline_n_people_format,

          flipboard.resources.AppResources.ResString.liked_this_inline_n_person_format,

          flipboard.resources.AppResources.ResString.liked_this_story,

          flipboard.resources.AppResources.ResString.list_tags_separator,

          flipboard.resources.AppResources.ResString.loading,

          flipboard.resources.AppResources.ResString.login_alert_follow_item_msg_format,

          flipboard.resources.AppResources.ResString.login_alert_generic_action_msg,

          flipboard.resources.AppResources.ResString.login_alert_read_later_msg_format,

          flipboard.resources.AppResources.ResString.login_alert_title,

          flipboard.resources.AppResources.ResString.login_button,

          flipboard.resources.AppResources.ResString.magazine_editing_edit_description,

          flipboard.resources.AppResources.ResString.magazine_editing_edit_title,

          flipboard.resources.AppResources.ResString.magazine_editing_updated_item_toast,

          flipboard.resources.AppResources.ResString.magazine_menu_edit_contributors,

          flipboard.resources.AppResources.ResString.magazine_menu_personalize,

          flipboard.resources.AppResources.ResString.magazine_menu_privacy,

          flipboard.resources.AppResources.ResString.magazine_private,

          flipboard.resources.AppResources.ResString.magazines,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_collecting_subtitle,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_collecting_title,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_sharing_in_group_subtitle,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_sharing_in_group_title,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_specific_source_subtitle,

          flipboard.resources.AppResources.ResString.make_a_magazine_for_specific_sources_title,

          flipboard.resources.AppResources.ResString.make_magazine_private_label,

          flipboard.resources.AppResources.ResString.manage_people_magazine_members_plural_format,

          flipboard.resources.AppResources.ResString.more_button,

          flipboard.resources.AppResources.ResString.more_from_section_format,

          flipboard.resources.AppResources.ResString.multiple_person_like_plural_format,

          flipboard.resources.AppResources.ResString.multiple_person_like_singular_format,

          flipboard.resources.AppResources.ResString.network_not_available,

          flipboard.resources.AppResources.ResString.next_button,

          flipboard.resources.AppResources.ResString.no_button,

          flipboard.resources.AppResources.ResString.no_shared_articles_title,

          flipboard.resources.AppResources.ResString.not_now_button,

          flipboard.resources.AppResources.ResString.notification_tab_recent,

          flipboard.resources.AppResources.ResString.nyt_limited_access_alert_message,

          flipboard.resources.AppResources.ResString.ok_button,

          flipboard.resources.AppResources.ResString.optional,

          flipboard.resources.AppResources.ResString.password_minimum_length_info,

          flipboard.resources.AppResources.ResString.personalize_deselect_all_error_message,

          flipboard.resources.AppResources.ResString.please_try_again_later,

          flipboard.resources.AppResources.ResString.profile_metric_article_singular,

          flipboard.resources.AppResources.ResString.profile_metric_articles_plural,

          flipboard.resources.AppResources.ResString.profile_metric_groups_plural,

          flipboard.resources.AppResources.ResString.profile_metric_groups_singular,

          flipboard.resources.AppResources.ResString.profile_metric_likes_plural,

          flipboard.resources.AppResources.ResString.profile_metric_likes_singular,

          flipboard.resources.AppResources.ResString.profile_metric_magazines_plural,

          flipboard.resources.AppResources.ResString.profile_metric_magazines_singular,

          flipboard.resources.AppResources.ResString.prominence_override_density_display,

          flipboard.resources.AppResources.ResString.publisher_author_attribution_format,

          flipboard.resources.AppResources.ResString.read_later_error_title_format,

          flipboard.resources.AppResources.ResString.read_more_from,

          flipboard.resources.AppResources.ResString.read_more_from_explanation,

          flipboard.resources.AppResources.ResString.read_more_on_flipboard,

          flipboard.resources.AppResources.ResString.recent_searches,

          flipboard.resources.AppResources.ResString.related_title,

          flipboard.resources.AppResources.ResString.release_to_load_more,

          flipboard.resources.AppResources.ResString.release_to_refresh,

          flipboard.resources.AppResources.ResString.remove_button,

          flipboard.resources.AppResources.ResString.remove_comment_alert_message,

          flipboard.resources.AppResources.ResString.remove_photo,

          flipboard.resources.AppResources.ResString.remove_self_from_contributors_alert_message_format,

          flipboard.resources.AppResources.ResString.remove_subscription_alert_message,

          flipboard.resources.AppResources.ResString.remove_subscription_alert_title,

          flipboard.resources.AppResources.ResString.reordering_process,

          flipboard.resources.AppResources.ResString.reply_button,

          flipboard.resources.AppResources.ResString.reply_on_service_title,

          flipboard.resources.AppResources.ResString.report_author_alert_message,

          flipboard.resources.AppResources.ResString.report_content_type_explicit,

          flipboard.resources.AppResources.ResString.report_content_type_infringement,

          flipboard.resources.AppResources.ResString.report_content_type_infringement_copyright,

          flipboard.resources.AppResources.ResString.report_content_type_infringement_ip,

          flipboard.resources.AppResources.ResString.report_content_type_intrusive_ads,

          flipboard.resources.AppResources.ResString.report_content_type_objectionable,

          flipboard.resources.AppResources.ResString.report_content_type_offensive,

          flipboard.resources.AppResources.ResString.retry_button,

          flipboard.resources.AppResources.ResString.samsung_sso_error_need_authorize_flipboard,

          flipboard.resources.AppResources.ResString.samsung_sso_error_not_logged_in_samsung,

          flipboard.resources.AppResources.ResString.save_image_failed,

          flipboard.resources.AppResources.ResString.save_image_loading,

          flipboard.resources.AppResources.ResString.save_image_permission_required,

          flipboard.resources.AppResources.ResString.save_image_success,

          flipboard.resources.AppResources.ResString.save_image_to_device,

          flipboard.resources.AppResources.ResString.save_to_service_format,

          flipboard.resources.AppResources.ResString.saved_to_read_later_service_format,

          flipboard.resources.AppResources.ResString.see_all_search_results,

          flipboard.resources.AppResources.ResString.session_expired_message_format,

          flipboard.resources.AppResources.ResString.session_expired_title_format,

          flipboard.resources.AppResources.ResString.settings_button,

          flipboard.resources.AppResources.ResString.share_button,

          flipboard.resources.AppResources.ResString.share_error_generic,

          flipboard.resources.AppResources.ResString.share_error_title,

          flipboard.resources.AppResources.ResString.share_file_provider_authorities,

          flipboard.resources.AppResources.ResString.share_this_passion_format,

          flipboard.resources.AppResources.ResString.shared_by_format,

          flipboard.resources.AppResources.ResString.shared_with_you,

          flipboard.resources.AppResources.ResString.show_hidden_comments,

          flipboard.resources.AppResources.ResString.show_less_like_this,

          flipboard.resources.AppResources.ResString.show_less_mute_domain,

          flipboard.resources.AppResources.ResString.signing_in,

          flipboard.resources.AppResources.ResString.smart_magazines_title,

          flipboard.resources.AppResources.ResString.social_error_short_title_format,

          flipboard.resources.AppResources.ResString.social_invite_message,

          flipboard.resources.AppResources.ResString.something_wrong_error_message,

          flipboard.resources.AppResources.ResString.sort_toc_tiles_alphabetical,

          flipboard.resources.AppResources.ResString.sort_toc_tiles_by_just_magazines,

          flipboard.resources.AppResources.ResString.sort_toc_tiles_by_just_people,

          flipboard.resources.AppResources.ResString.sort_toc_tiles_by_my_order,

          flipboard.resources.AppResources.ResString.sort_toc_tiles_by_social_sources,

          flipboard.resources.AppResources.ResString.source_magazines_title,

          flipboard.resources.AppResources.ResString.source_muted_subtitle_format,

          flipboard.resources.AppResources.ResString.source_muted_title_format,

          flipboard.resources.AppResources.ResString.sponsored_title,

          flipboard.resources.AppResources.ResString.sso_access_token_format_twitter,

          flipboard.resources.AppResources.ResString.stories_about_1_topic_and_more_html_format,

          flipboard.resources.AppResources.ResString.stories_about_2_topics_and_more_html_format,

          flipboard.resources.AppResources.ResString.stories_about_3_topics_and_more_html_format,

          flipboard.resources.AppResources.ResString.story_hidden_label_title,

          flipboard.resources.AppResources.ResString.subscription_required_alert_title,

          flipboard.resources.AppResources.ResString.take_photo,

          flipboard.resources.AppResources.ResString.thank_you_feedback,

          flipboard.resources.AppResources.ResString.this_story_wrong_topic_format,

          flipboard.resources.AppResources.ResString.toc_magazine_byline,

          flipboard.resources.AppResources.ResString.toc_no_items_error_msg,

          flipboard.resources.AppResources.ResString.trending_searches,

          flipboard.resources.AppResources.ResString.tune_less_description_with_topics,

          flipboard.resources.AppResources.ResString.tune_show_less,

          flipboard.resources.AppResources.ResString.tweeted_this_story,

          flipboard.resources.AppResources.ResString.unblock_user_with_name,

          flipboard.resources.AppResources.ResString.under_construction_msg,

          flipboard.resources.AppResources.ResString.undo_button,

          flipboard.resources.AppResources.ResString.unfollow_button,

          flipboard.resources.AppResources.ResString.unlike_error_title,

          flipboard.resources.AppResources.ResString.unlike_error_unsupported_format,

          flipboard.resources.AppResources.ResString.update_button,

          flipboard.resources.AppResources.ResString.updateaccount_failed_title,

          flipboard.resources.AppResources.ResString.upgrade_alert_title,

          flipboard.resources.AppResources.ResString.upload_bad_image,

          flipboard.resources.AppResources.ResString.upvoted_label,

          flipboard.resources.AppResources.ResString.vertical_create_placeholder_summary,

          flipboard.resources.AppResources.ResString.vertical_create_placeholder_title,

          flipboard.resources.AppResources.ResString.vertical_description_with_1_topic,

          flipboard.resources.AppResources.ResString.vertical_description_with_2_topics,

          flipboard.resources.AppResources.ResString.vertical_group_for_you,

          flipboard.resources.AppResources.ResString.vertical_group_popular,

          flipboard.resources.AppResources.ResString.view_on_web_popover,

          flipboard.resources.AppResources.ResString.write_a_caption_placeholder,

          flipboard.resources.AppResources.ResString.x_of_y,

          flipboard.resources.AppResources.ResString.yes_button,

          flipboard.resources.AppResources.ResString.your_profile,

          flipboard.resources.AppResources.ResString.zero_state_create_magazine_message,

          flipboard.resources.AppResources.ResString.zero_state_followers_title,

          flipboard.resources.AppResources.ResString.zero_state_like_items_subtitle,

          flipboard.resources.AppResources.ResString.zero_state_like_items_title,

          android.R.anim.fade_in,

          android.R.anim.fade_out,

          android.R.id.home,

          android.support.design.R.id.design_bottom_sheet,

    };
}
