package cn.org.bjca.framework.domain;

/**
 * NameServer 节点
 */
public class NameServer extends Host {
}
