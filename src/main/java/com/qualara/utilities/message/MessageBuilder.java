package com.qualara.utilities.message;

import com.qualara.utilities.classloading.ClassLoadingUtils;
import com.qualara.utilities.io.Connection;
import com.qualara.utilities.io.RuntimeIOException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * MessageBuilder is responsible for processing received messages.
 *
 */
public class MessageBuilder {
    private static final Logger log = Logger.getLogger(MessageBuilder.class);

    @SuppressWarnings("unchecked")
    public static Message<? extends Message.Response> build(Connection<DataInput, DataOutput> con) {
        try {
                // first we read a command id that
                // will help us to build instance of particular command
                String className = con.input().readUTF();
                // if the full command identifier could not be read
                // fail with an exception
                log.debug("Class " + className);
                if (className == null) {
                    throw new IOException("Cannot read command");
                }
                // instantiate the message class by its name
                Message<? extends Message.Response> message = ClassLoadingUtils.makeInstance(Message.class, className);
                log.debug("Got " + message);
                return message.createFromConnection(con);
        }
        catch (Throwable e) {
            throw new RuntimeIOException(e);
        }
    }
}
