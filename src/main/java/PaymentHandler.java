/**
 * Applies a payment result to the shared GameController.instance. On success, if the state is 151,
 * 9 or 11 and the previous state was 151, it sets unlockState to 1. Otherwise optionIndex 0 to 3
 * picks one Hero static flag to set, and the state becomes 9. Progress is saved in both cases. On
 * failure, the same condition sets Myzx.menuCanvas.screenState to 0; otherwise the state becomes
 * 11.
 */
public final class PaymentHandler
{
    public final void onPaymentResult(boolean paid)
    {
        System.out.println(new StringBuffer().append("GameScreen.gs.unlockState ===").append(GameController.instance.unlockState).toString());
        if (paid)
        {
            if (((GameController.instance.state == 151) || (GameController.instance.state == 9) || (GameController.instance.state == 11)) && (GameController.instance.lastState == 151))
            {
                GameController.instance.unlockState = 1;
            }
            else
            {
                switch (GameController.instance.optionIndex)
                {
                case 0:
                    Hero.doubleDamage = true;
                    break;
                case 1:
                    Hero.unusedFlagL = true;
                    break;
                case 2:
                    Hero.unusedFlagM = true;
                    break;
                case 3:
                    Hero.triggerFlag = true;
                    break;
                }
                GameController.instance.state = 9;
            }
            GameController.instance.saveProgress();
            System.out.println("callback-----支付成功");
        }
        else
        {
            if (((GameController.instance.state == 151) || (GameController.instance.state == 9) || (GameController.instance.state == 11)) && (GameController.instance.lastState == 151))
            {
                Myzx.menuCanvas.screenState = 0;
            }
            else
            {
                GameController.instance.state = 11;
            }
            System.out.println("callback-----未完成支付");
        }
    }
}
