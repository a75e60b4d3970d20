package com.yn.channel.infrastructure.util;

import java.io.Serializable;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Spring's BeanUtils (copyProperties), with a deep copy of serializable objects.
 */
public abstract class BeanUtils extends org.springframework.beans.BeanUtils {

    public static Object deepClone(Object object) {
        return SerializationUtils.clone((Serializable) object);
    }
}
