/*
 * Lets static code fetch Spring beans: Spring stores its context here through
 * setApplicationContext, and get reads beans from that field afterwards.
 */
package com.syvitra.mel.core.impl;

import java.util.Map;

import javax.inject.Named;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@Named
public class BeanHandler implements ApplicationContextAware {
    private static ApplicationContext context;

    /**
     * Takes the first bean of the type in map order; with no match, next() throws
     * NoSuchElementException.
     */
    public static <K> K get(Class<K> type) {
        Map.Entry<String, K> entry = context.getBeansOfType(type)
                .entrySet()
                .iterator()
                .next();
        return entry.getValue();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
