/*
 * Holds an Ethernet interface's address settings as plain fields with getters and setters. The
 * empty constructor keeps DHCP on and leaves the other strings null, except for an empty password.
 * The five-argument constructor sets static addressing with DHCP off. MAC address, version and
 * password have protected setters, so only this package or subclasses fill them.
 */
package CTOS;

public class EthernetConfiguration {

	private String mac;
	private String ip;
	private String gateWay;
	private String netMask;
	private boolean dhcp = true;
	private String dns;
	private String dns2;
	private String version;
	/**
	 * Read and written only through isEthernetDhcpDns and setEthernetDhcpDns; both constructors
	 * leave it false.
	 */
	private boolean isEthDhcpDns = false;
	private String password = "";

	public EthernetConfiguration(){
		
	}
	public EthernetConfiguration(final String ip, final String netMask, final String gateWay, final String dns, final String dns2) {
		this.ip = ip;
		this.netMask = netMask;
		this.gateWay = gateWay;
		this.dns = dns;
		this.dns2 = dns2;
		this.dhcp = false;
		this.isEthDhcpDns = false;
	}

	public String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	public boolean isDhcp() {
		return dhcp;
	}

	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}

	public String getDns() {
		return dns;
	}

	public String getDns2() {
		return dns2;
	}

	public String getGateWay() {
		return gateWay;
	}

	public String getIp() {
		return ip;
	}

	public String getNetMask() {
		return netMask;
	}
	
	public String getMacAddress(){
		return mac;
	}
	
	public String getPassword() {
		return password;
	}

	protected void setPassword(String password) {
		this.password = password;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public void setGateWay(String gateWay) {
		this.gateWay = gateWay;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}
	
	public boolean isEthernetDhcpDns() {
		return isEthDhcpDns;
		
	}
	
	public void setEthernetDhcpDns(boolean flag) {
		this.isEthDhcpDns = flag; 
	}
	
	protected void setMacAddress(String macAddress){
		this.mac = macAddress;
	}
}
