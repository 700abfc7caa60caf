/*
 * Groups small event classes under one holder that cannot be instantiated. Most of them carry
 * nothing but their type. The rest carry one payload: it is set in the constructor, or through
 * setters for AppResponse. Fields are public and mutable, so any code holding an event instance
 * can change what later readers see.
 */
package com.valtaren.enterplorer.entity;

public class Event {

    /**
     * The private constructor keeps Event itself from being created; only its nested classes get
     * instances.
     */
    private Event() {
    }

    public static final class FinishSplashAuth {

    }

    public static final class RefreshTokenExpired {
        /**
         * The only constructor overwrites this initial value, so no holder of an instance sees it;
         * a null argument is stored as null.
         */
        public String errorMessage="";

        public RefreshTokenExpired(String errorMessage){
            this.errorMessage=errorMessage;
        }
    }

    public static final class ActivityFinish {
    }

    public final static class UpdateWaterMarkConfig {
    }

    public static final class AutoUpdate {
        /**
         * May be null, since the constructor stores whatever it receives without a check.
         */
        public CompanyConfig.AppUpdate appUpdate;

        public AutoUpdate(CompanyConfig.AppUpdate appUpdate) {
            this.appUpdate = appUpdate;
        }
    }

    public static final class ExecuteCommand {
        public PushCommand pushCommand;

        public ExecuteCommand(PushCommand pushCommand) {
            this.pushCommand = pushCommand;
        }
    }

    public static final class SafeExit {


    }

    public static final class UpdateScreenShotConfig {
        public StrategyConfig mStrategyConfig;

        public UpdateScreenShotConfig(StrategyConfig strategyConfig) {
            this.mStrategyConfig = strategyConfig;
        }
    }

    /**
     * Unlike the other events, this one is filled through setters after construction; the three
     * int fields read 0 and url reads null until they are set.
     */
    public static final class AppResponse {

        private int eventResult;
        private String url;
        private int responseDuration;
        private int strategyResult;

        public int getEventResult() {
            return eventResult;
        }

        public void setEventResult(int eventResult) {
            this.eventResult = eventResult;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getResponseDuration() {
            return responseDuration;
        }

        public void setResponseDuration(int responseDuration) {
            this.responseDuration = responseDuration;
        }

        public int getStrategyResult() {
            return strategyResult;
        }

        public void setStrategyResult(int strategyResult) {
            this.strategyResult = strategyResult;
        }
    }


}
