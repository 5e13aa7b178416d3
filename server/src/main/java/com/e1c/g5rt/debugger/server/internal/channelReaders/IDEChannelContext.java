package com.e1c.g5rt.debugger.server.internal.channelReaders;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.IIdeOutput;

import io.netty.channel.Channel;

/**
 * Класс реализующий интерфейс IIdeOutput и хранящий информацию для взаимодействия с клиентом прикладной разработки (IDE).
 */
public final class IDEChannelContext implements IIdeOutput {

    private final Channel channel;
    private final String sessionId;
    private final String applicationId;

    private final String token;

    /**
     * Конструктор.
     * 
     * @param channel Netty канал
     * @param sessionId Идентификатор сессии
     * @param applicationId Идентификатор приложения
     * @param token Токен
     */
    public IDEChannelContext(Channel channel, String sessionId, String applicationId, String token) {
        this.channel = channel;
        this.sessionId = sessionId;
        this.applicationId = applicationId;
        this.token = token;
    }

    @Override
    public void send(Protocol.Message msg) {
        if (channel.isActive()) {
            synchronized (channel) {
                channel.writeAndFlush(msg);
            }
        }
    }

    @Override
    public boolean isActive() {
        return channel.isActive();
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getToken() {
        return token;
    }
}
