/*
 * Around advice for matched controller methods: it runs the target, logs and rethrows any
 * Throwable, and calls InfluxDBFactory.closeAll() after each intercepted call, whether it returned
 * or threw.
 */
package com.ai.ipu.influxdb.aspect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.influxdb.InfluxDBFactory;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class InfluxDbAspect {

    private static transient ILogger log = IpuLoggerFactory.createLogger( InfluxDbAspect.class );

    /**
     * 切面点注解.
     */
    @Pointcut("execution(* com..control*..*.*(..)))&&@args(org.springframework.web.bind.annotation.RequestMapping)")
    public void influxDBPointcut( ) {
    }

    /*
     * 可以在切面类中定义切面方法，在使用环绕通知时，方法返回值必须为Object,方法参数必须为ProceedingJoinPoint。
     *
     * 环绕通知表示在目标方法执行前后分别执行一些代码，
     *
     *
     * 环绕通知可以向目标方法传递参数（Object[] args = joinPoint.getArgs();），
     * 可以获取目标方法的返回值（Object result=joinPoint.proceed();）
     * 可以指定目标方法的返回值(return "modify result";)
     *
     */
    @Around("influxDBPointcut()")
    public Object aroundMethod( ProceedingJoinPoint jp ) throws Throwable {
        Object result = null;
        try {
            result = jp.proceed();
        }
        catch ( Throwable e ) {
            // 错误日志
            log.error( e.getMessage(), e );
            // Rethrowing the same Throwable keeps the caller's error handling unchanged; the
            // advice only adds logging.
            throw e;
        }
        finally {
            log.debug( "回收influxdb连接" );
            // Because this sits in finally, it runs before the result is returned or the exception
            // propagates, on both paths.
            InfluxDBFactory.closeAll();
        }
        return result;
    }

}
