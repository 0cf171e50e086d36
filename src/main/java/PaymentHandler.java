public final class PaymentHandler
{
    /**
     * On success, the 151 case sets isPayed. Otherwise the item in payItem (0..3; other values set
     * no flag) is unlocked and state becomes 9. Either path saves the payment.
     */
    public final void onPaymentResult(boolean paid)
    {
        System.out.println(new StringBuffer().append("GameScreen.gs.isPayed ===").append(GameWorld.instance.isPayed).toString());
        if (paid)
        {
            if (((GameWorld.instance.state == 151) || (GameWorld.instance.state == 9) || (GameWorld.instance.state == 11)) && (GameWorld.instance.lastState == 151))
            {
                GameWorld.instance.isPayed = 1;
            }
            else
            {
                switch (GameWorld.instance.payItem)
                {
                case 0:
                    PurchaseState.firstItemPaid = true;
                    break;
                case 1:
                    PurchaseState.secondItemPaid = true;
                    break;
                case 2:
                    PurchaseState.thirdItemPaid = true;
                    break;
                case 3:
                    PurchaseState.fourthItemPaid = true;
                    break;
                }
                GameWorld.instance.state = 9;
            }
            GameWorld.instance.savePayment();
            System.out.println("callback-----支付成功");
        }
        else
        {
            // On failure, the 151 case returns to the menu screen; otherwise state becomes 11.
            if (((GameWorld.instance.state == 151) || (GameWorld.instance.state == 9) || (GameWorld.instance.state == 11)) && (GameWorld.instance.lastState == 151))
            {
                Myzx.canvas.setScreen(0);
            }
            else
            {
                GameWorld.instance.state = 11;
            }
            System.out.println("callback-----未完成支付");
        }
    }
}
