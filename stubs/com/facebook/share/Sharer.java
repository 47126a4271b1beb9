// Stand-in for Facebook's Android SDK (sharing): the result of a share, its post id.
package com.facebook.share;

public interface Sharer
{
    class Result
    {
        private final String m_postId;

        public Result(String postId)
        {
            m_postId = postId;
        }

        public String getPostId()
        {
            return m_postId;
        }
    }
}
