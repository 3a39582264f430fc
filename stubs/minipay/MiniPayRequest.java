// Stand-in for the mini-pay aggregator SDK's request: a channel type ("04") and the order data.
package minipay;

public class MiniPayRequest {
    public String type;
    public String data;
}
