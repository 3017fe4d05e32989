package com.pelrotia.vantop.utils;

/**
 * Publish type codes. PublishUtils.addComment passes PUBLISH_COMMENT to
 * NewPublishedFragment.create.
 */
public interface PublishConstants {
    int PUBLISH_HELP = 3;//求救

    int PUBLISH_COMMENT = 8;//评论

    int PUBLISH_FORWARD = 15;//转发

    int PUBLISH_SHARED = 14;//分享

}
