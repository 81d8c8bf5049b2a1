/*
 * Carries unread-message state for two sections, my_consultation and my_free_clinc, each as a
 * Status with a status code and an unread count. The outer getters return null both when the data
 * part is missing and when that section is absent, so callers must null-check the Status they get.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

/**
 * User RedTip Result
 * 用户消息红点状态
 */
public class UserRedTipResult extends YLResult
{
    public static class Status
    {
        private int status;

        private int not_read_num;

        public int getStatus()
        {
            return status;
        }

        public int getNotReadNum()
        {
            return not_read_num;
        }
    }

    static class Data
    {
        private Status my_consultation;
        private Status my_free_clinc;

        private Data()
        {
        }

        public Status getMyFreeClincStatus()
        {
            return my_free_clinc;
        }

        public Status getMyConsultationStatus()
        {
            return my_consultation;
        }
    }

    private Data data;

    public Status getMyFreeClincStatus()
    {
        return data == null ? null : data.getMyFreeClincStatus();
    }

    public Status getMyConsultationStatus()
    {
        return data == null ? null : data.getMyConsultationStatus();
    }
}
