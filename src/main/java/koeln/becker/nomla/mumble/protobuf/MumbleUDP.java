package koeln.becker.nomla.mumble.protobuf;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MumbleUDP {

    private MumbleUDP() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface PingOrBuilder extends MessageLiteOrBuilder {

        long getTimestamp();

        boolean getRequestExtendedInformation();

        long getServerVersionV2();

        int getUserCount();

        int getMaxUserCount();

        int getMaxBandwidthPerUser();
    }

    public static final class Ping extends GeneratedMessageLite<Ping, Ping.Builder> implements PingOrBuilder {

        private int maxBandwidthPerUser_;
        private long serverVersionV2_;
        private int maxUserCount_;
        private int userCount_;
        private boolean requestExtendedInformation_;
        private long timestamp_;

        private Ping() {
        }

        @Override
        public long getTimestamp() {
            return timestamp_;
        }

        private void setTimestamp(long value) {
            timestamp_ = value;
        }

        private void clearTimestamp() {
            timestamp_ = 0L;
        }

        @Override
        public boolean getRequestExtendedInformation() {
            return requestExtendedInformation_;
        }

        private void setRequestExtendedInformation(boolean value) {
            requestExtendedInformation_ = value;
        }

        private void clearRequestExtendedInformation() {
            requestExtendedInformation_ = false;
        }

        @Override
        public long getServerVersionV2() {
            return serverVersionV2_;
        }

        private void setServerVersionV2(long value) {
            serverVersionV2_ = value;
        }

        private void clearServerVersionV2() {
            serverVersionV2_ = 0L;
        }

        @Override
        public int getUserCount() {
            return userCount_;
        }

        private void setUserCount(int value) {
            userCount_ = value;
        }

        private void clearUserCount() {
            userCount_ = 0;
        }

        @Override
        public int getMaxUserCount() {
            return maxUserCount_;
        }

        private void setMaxUserCount(int value) {
            maxUserCount_ = value;
        }

        private void clearMaxUserCount() {
            maxUserCount_ = 0;
        }

        @Override
        public int getMaxBandwidthPerUser() {
            return maxBandwidthPerUser_;
        }

        private void setMaxBandwidthPerUser(int value) {
            maxBandwidthPerUser_ = value;
        }

        private void clearMaxBandwidthPerUser() {
            maxBandwidthPerUser_ = 0;
        }

        public static Ping parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Ping parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Ping parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Ping parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Ping parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Ping parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Ping parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Ping parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Ping parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Ping parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Ping prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Ping getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Ping> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Ping();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = {"timestamp_", "requestExtendedInformation_", "serverVersionV2_", "userCount_", "maxUserCount_", "maxBandwidthPerUser_"};
                    String info = "\0\u0006\0\0\u0001\u0006\u0006\0\0\0\u0001\u0003\u0002\u0007\u0003\u0003\u0004\u000B\u0005\u000B\u0006\u000B";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<Ping> parser = PARSER;
                    if (parser == null) {
                        synchronized (Ping.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                default:
                    throw null;
            }
        }

        public static final class Builder extends GeneratedMessageLite.Builder<Ping, Builder> implements PingOrBuilder {

            private Builder() {
                super(Ping.DEFAULT_INSTANCE);
            }

            @Override
            public long getTimestamp() {
                return instance.getTimestamp();
            }

            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.setTimestamp(value);
                return this;
            }

            public Builder clearTimestamp() {
                copyOnWrite();
                instance.clearTimestamp();
                return this;
            }

            @Override
            public boolean getRequestExtendedInformation() {
                return instance.getRequestExtendedInformation();
            }

            public Builder setRequestExtendedInformation(boolean value) {
                copyOnWrite();
                instance.setRequestExtendedInformation(value);
                return this;
            }

            public Builder clearRequestExtendedInformation() {
                copyOnWrite();
                instance.clearRequestExtendedInformation();
                return this;
            }

            @Override
            public long getServerVersionV2() {
                return instance.getServerVersionV2();
            }

            public Builder setServerVersionV2(long value) {
                copyOnWrite();
                instance.setServerVersionV2(value);
                return this;
            }

            public Builder clearServerVersionV2() {
                copyOnWrite();
                instance.clearServerVersionV2();
                return this;
            }

            @Override
            public int getUserCount() {
                return instance.getUserCount();
            }

            public Builder setUserCount(int value) {
                copyOnWrite();
                instance.setUserCount(value);
                return this;
            }

            public Builder clearUserCount() {
                copyOnWrite();
                instance.clearUserCount();
                return this;
            }

            @Override
            public int getMaxUserCount() {
                return instance.getMaxUserCount();
            }

            public Builder setMaxUserCount(int value) {
                copyOnWrite();
                instance.setMaxUserCount(value);
                return this;
            }

            public Builder clearMaxUserCount() {
                copyOnWrite();
                instance.clearMaxUserCount();
                return this;
            }

            @Override
            public int getMaxBandwidthPerUser() {
                return instance.getMaxBandwidthPerUser();
            }

            public Builder setMaxBandwidthPerUser(int value) {
                copyOnWrite();
                instance.setMaxBandwidthPerUser(value);
                return this;
            }

            public Builder clearMaxBandwidthPerUser() {
                copyOnWrite();
                instance.clearMaxBandwidthPerUser();
                return this;
            }
        }

        private static final Ping DEFAULT_INSTANCE;

        private static volatile Parser<Ping> PARSER;

        public static final int TIMESTAMP_FIELD_NUMBER = 1;

        public static final int REQUEST_EXTENDED_INFORMATION_FIELD_NUMBER = 2;

        public static final int SERVER_VERSION_V2_FIELD_NUMBER = 3;

        public static final int USER_COUNT_FIELD_NUMBER = 4;

        public static final int MAX_USER_COUNT_FIELD_NUMBER = 5;

        public static final int MAX_BANDWIDTH_PER_USER_FIELD_NUMBER = 6;

        static {
            DEFAULT_INSTANCE = new Ping();
            GeneratedMessageLite.registerDefaultInstance(Ping.class, DEFAULT_INSTANCE);
        }
    }

    public interface AudioOrBuilder extends MessageLiteOrBuilder {

        boolean hasTarget();

        int getTarget();

        boolean hasContext();

        int getContext();

        int getSenderSession();

        long getFrameNumber();

        ByteString getOpusData();

        List<Float> getPositionalDataList();

        int getPositionalDataCount();

        float getPositionalData(int index);

        float getVolumeAdjustment();

        boolean getIsTerminator();

        Audio.HeaderCase getHeaderCase();
    }

    public static final class Audio extends GeneratedMessageLite<Audio, Audio.Builder> implements AudioOrBuilder {

        private int headerCase_ = 0;
        private Object header_;
        private int senderSession_;
        private long frameNumber_;
        private int positionalDataMemoizedSerializedSize = -1;
        private ByteString opusData_ = ByteString.EMPTY;
        private Internal.FloatList positionalData_ = emptyFloatList();
        private float volumeAdjustment_;
        private boolean isTerminator_;

        private Audio() {
        }

        public enum HeaderCase implements InternalOneOfEnum {
            TARGET(1),
            CONTEXT(2),
            HEADER_NOT_SET(0);

            private final int value;

            HeaderCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static HeaderCase valueOf(int value) {
                return forNumber(value);
            }

            public static HeaderCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return TARGET;
                    case 2:
                        return CONTEXT;
                    case 0:
                        return HEADER_NOT_SET;
                    default:
                        return null;
                }
            }

            @Override
            public int getNumber() {
                return this.value;
            }
        }

        public HeaderCase getHeaderCase() {
            return HeaderCase.forNumber(headerCase_);
        }

        private void clearHeader() {
            headerCase_ = 0;
            header_ = null;
        }

        @Override
        public boolean hasTarget() {
            return headerCase_ == 1;
        }

        @Override
        public int getTarget() {
            if (headerCase_ == 1) {
                return (Integer) header_;
            }
            return 0;
        }

        private void setTarget(int value) {
            headerCase_ = 1;
            header_ = value;
        }

        private void clearTarget() {
            if (headerCase_ == 1) {
                headerCase_ = 0;
                header_ = null;
            }
        }

        @Override
        public boolean hasContext() {
            return headerCase_ == 2;
        }

        @Override
        public int getContext() {
            if (headerCase_ == 2) {
                return (Integer) header_;
            }
            return 0;
        }

        private void setContext(int value) {
            headerCase_ = 2;
            header_ = value;
        }

        private void clearContext() {
            if (headerCase_ == 2) {
                headerCase_ = 0;
                header_ = null;
            }
        }

        @Override
        public int getSenderSession() {
            return senderSession_;
        }

        private void setSenderSession(int value) {
            senderSession_ = value;
        }

        private void clearSenderSession() {
            senderSession_ = 0;
        }

        @Override
        public long getFrameNumber() {
            return frameNumber_;
        }

        private void setFrameNumber(long value) {
            frameNumber_ = value;
        }

        private void clearFrameNumber() {
            frameNumber_ = 0L;
        }

        @Override
        public ByteString getOpusData() {
            return opusData_;
        }

        private void setOpusData(ByteString value) {
            Objects.requireNonNull(value);
            opusData_ = value;
        }

        private void clearOpusData() {
            opusData_ = getDefaultInstance().getOpusData();
        }

        @Override
        public List<Float> getPositionalDataList() {
            return positionalData_;
        }

        @Override
        public int getPositionalDataCount() {
            return positionalData_.size();
        }

        @Override
        public float getPositionalData(int index) {
            return positionalData_.getFloat(index);
        }

        private void ensurePositionalDataIsMutable() {
            Internal.FloatList tmp = positionalData_;
            if (!tmp.isModifiable()) {
                positionalData_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setPositionalData(int index, float value) {
            ensurePositionalDataIsMutable();
            positionalData_.setFloat(index, value);
        }

        private void addPositionalData(float value) {
            ensurePositionalDataIsMutable();
            positionalData_.addFloat(value);
        }

        private void addAllPositionalData(Iterable<? extends Float> values) {
            ensurePositionalDataIsMutable();
            AbstractMessageLite.addAll(values, positionalData_);
        }

        private void clearPositionalData() {
            positionalData_ = emptyFloatList();
        }

        @Override
        public float getVolumeAdjustment() {
            return volumeAdjustment_;
        }

        private void setVolumeAdjustment(float value) {
            volumeAdjustment_ = value;
        }

        private void clearVolumeAdjustment() {
            volumeAdjustment_ = 0.0f;
        }

        @Override
        public boolean getIsTerminator() {
            return isTerminator_;
        }

        private void setIsTerminator(boolean value) {
            isTerminator_ = value;
        }

        private void clearIsTerminator() {
            isTerminator_ = false;
        }

        public static Audio parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Audio parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Audio parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Audio parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Audio parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Audio parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Audio parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Audio parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Audio parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Audio parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Audio parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Audio parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Audio prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Audio getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Audio> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Audio();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = {"header_", "headerCase_", "senderSession_", "frameNumber_", "opusData_", "positionalData_", "volumeAdjustment_", "isTerminator_"};
                    String info = "\0\u0008\u0001\0\u0001\u0010\u0008\0\u0001\0\u0001>\0\u0002>\0\u0003\u000B\u0004\u0003\u0005\n\u0006$\u0007\u0001\u0010\u0007";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<Audio> parser = PARSER;
                    if (parser == null) {
                        synchronized (Audio.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                default:
                    throw null;
            }
        }

        public static final class Builder extends GeneratedMessageLite.Builder<Audio, Builder> implements AudioOrBuilder {

            private Builder() {
                super(Audio.DEFAULT_INSTANCE);
            }

            public HeaderCase getHeaderCase() {
                return instance.getHeaderCase();
            }

            public Builder clearHeader() {
                copyOnWrite();
                instance.clearHeader();
                return this;
            }

            @Override
            public boolean hasTarget() {
                return instance.hasTarget();
            }

            @Override
            public int getTarget() {
                return instance.getTarget();
            }

            public Builder setTarget(int value) {
                copyOnWrite();
                instance.setTarget(value);
                return this;
            }

            public Builder clearTarget() {
                copyOnWrite();
                instance.clearTarget();
                return this;
            }

            @Override
            public boolean hasContext() {
                return instance.hasContext();
            }

            @Override
            public int getContext() {
                return instance.getContext();
            }

            public Builder setContext(int value) {
                copyOnWrite();
                instance.setContext(value);
                return this;
            }

            public Builder clearContext() {
                copyOnWrite();
                instance.clearContext();
                return this;
            }

            @Override
            public int getSenderSession() {
                return instance.getSenderSession();
            }

            public Builder setSenderSession(int value) {
                copyOnWrite();
                instance.setSenderSession(value);
                return this;
            }

            public Builder clearSenderSession() {
                copyOnWrite();
                instance.clearSenderSession();
                return this;
            }

            @Override
            public long getFrameNumber() {
                return instance.getFrameNumber();
            }

            public Builder setFrameNumber(long value) {
                copyOnWrite();
                instance.setFrameNumber(value);
                return this;
            }

            public Builder clearFrameNumber() {
                copyOnWrite();
                instance.clearFrameNumber();
                return this;
            }

            @Override
            public ByteString getOpusData() {
                return instance.getOpusData();
            }

            public Builder setOpusData(ByteString value) {
                copyOnWrite();
                instance.setOpusData(value);
                return this;
            }

            public Builder clearOpusData() {
                copyOnWrite();
                instance.clearOpusData();
                return this;
            }

            @Override
            public List<Float> getPositionalDataList() {
                return Collections.unmodifiableList(instance.getPositionalDataList());
            }

            @Override
            public int getPositionalDataCount() {
                return instance.getPositionalDataCount();
            }

            @Override
            public float getPositionalData(int index) {
                return instance.getPositionalData(index);
            }

            public Builder setPositionalData(int index, float value) {
                copyOnWrite();
                instance.setPositionalData(index, value);
                return this;
            }

            public Builder addPositionalData(float value) {
                copyOnWrite();
                instance.addPositionalData(value);
                return this;
            }

            public Builder addAllPositionalData(Iterable<? extends Float> values) {
                copyOnWrite();
                instance.addAllPositionalData(values);
                return this;
            }

            public Builder clearPositionalData() {
                copyOnWrite();
                instance.clearPositionalData();
                return this;
            }

            @Override
            public float getVolumeAdjustment() {
                return instance.getVolumeAdjustment();
            }

            public Builder setVolumeAdjustment(float value) {
                copyOnWrite();
                instance.setVolumeAdjustment(value);
                return this;
            }

            public Builder clearVolumeAdjustment() {
                copyOnWrite();
                instance.clearVolumeAdjustment();
                return this;
            }

            @Override
            public boolean getIsTerminator() {
                return instance.getIsTerminator();
            }

            public Builder setIsTerminator(boolean value) {
                copyOnWrite();
                instance.setIsTerminator(value);
                return this;
            }

            public Builder clearIsTerminator() {
                copyOnWrite();
                instance.clearIsTerminator();
                return this;
            }
        }

        private static final Audio DEFAULT_INSTANCE;

        private static volatile Parser<Audio> PARSER;

        public static final int TARGET_FIELD_NUMBER = 1;

        public static final int CONTEXT_FIELD_NUMBER = 2;

        public static final int SENDER_SESSION_FIELD_NUMBER = 3;

        public static final int FRAME_NUMBER_FIELD_NUMBER = 4;

        public static final int OPUS_DATA_FIELD_NUMBER = 5;

        public static final int POSITIONAL_DATA_FIELD_NUMBER = 6;

        public static final int VOLUME_ADJUSTMENT_FIELD_NUMBER = 7;

        public static final int IS_TERMINATOR_FIELD_NUMBER = 16;

        static {
            DEFAULT_INSTANCE = new Audio();
            GeneratedMessageLite.registerDefaultInstance(Audio.class, DEFAULT_INSTANCE);
        }
    }
}
